/*
 * Takes an amount from the pay-step view, accepts only payment method 1, and builds a form-encoded
 * order that PayService.pay handles on a background thread. A wait dialog covers the call.
 * payHandler gets 1 or 0 back from that thread and closes the dialog. On success it returns
 * RESULT_OK to the caller and closes with the same slide animation as the back button.
 */
package com.sollavo.crazyad.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.alipay.PayService;
import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.widget.HeaderBar;
import com.sollavo.crazyad.widget.PayStepView;

import java.net.URLEncoder;

/**
 * 充值界面：输入金额，选择支付方式，支付宝付款。到账由支付宝通知服务器，返回后个人中心刷新余额。
 */
public class RechargeActivity extends BaseActivity implements PayStepView.OnPayListener {

	/** Where the payment service sends the paid order's notice; the server credits the balance from it. */
	private static final String NOTIFY_URL = "http://app.adserver.example/app/alipay_notify.do";

	private ProgressDialog progressDialog;

	/**
	 * The header's back button closes the screen, sliding it out to the right.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	};

	/** what 1: paid, 0: not paid. */
	Handler payHandler = new BaseHandler<RechargeActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			// onPay always sets progressDialog before the thread starts, so it is set by the time
			// a message arrives.
			progressDialog.dismiss();
			if (msg.what == 1) {
				DialogFactory.showToast(RechargeActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			} else {
				DialogFactory.showToast(RechargeActivity.this, "支付未完成，充值失败", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge);
		((HeaderBar) findViewById(R.id.header_bar)).setLeftButtonOnClickedListener(listener, -1);
		((PayStepView) findViewById(R.id.pay_step_view)).setOnPayListener(this);
	}

	@Override
	public void onPay(int paymentMethod, String payAmount) {
		// Any other method is refused before an order is built, so only method 1 ever reaches
		// PayService.
		if (paymentMethod != 1) {
			DialogFactory.showToast(this, "请选择支付宝支付", Toast.LENGTH_SHORT).show();
			return;
		}
		PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
		// The trade number joins the user id and the current milliseconds, so each attempt gets a
		// new one, e.g. id 42 gives "42_" followed by the millis. The subject and notify url are
		// URL-encoded, while payAmount goes in as typed.
		final String order = "out_trade_no=" + sPerson.getId() + "_" + System.currentTimeMillis()
				+ "&subject=" + URLEncoder.encode("账户充值") + "&body=" + sPerson.getId()
				+ "&total_fee=" + payAmount + "&notify_url=" + URLEncoder.encode(NOTIFY_URL);
		progressDialog = DialogFactory.showWaitDialog(this, "正在支付，请稍候...");
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// PayService.pay blocks until the payment ends, hence the thread; its boolean
				// becomes message 1 or 0.
				payHandler.sendEmptyMessage(PayService.pay(order) ? 1 : 0);
			}
		}).start();
	}
}
