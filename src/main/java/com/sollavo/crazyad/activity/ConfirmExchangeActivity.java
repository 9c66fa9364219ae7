/*
 * Shows a price and a delivery form for one exchange, whose id and price arrive as intent extras,
 * then submits the recipient's name, phone and address on a background thread. The reply is handed
 * to a BaseHandler on the UI thread, which closes the wait dialog and either reports a network
 * failure or parses the result. A blank resultCode means success and closes the screen.
 */
package com.sollavo.crazyad.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

public class ConfirmExchangeActivity extends BaseActivity {
	private ProgressDialog progressDialog;
	private EditText mName;
	private EditText mPhone;
	private EditText mAddress;
	private Button mConfirm;
	private String mExchangeId;

	private HeaderBar mHeaderBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_exchange);
		Intent intent = getIntent();
		// mExchangeId is kept in a field because the worker thread in submit sends it later; the
		// price is only displayed.
		mExchangeId = intent.getStringExtra("id");
		initView(intent.getStringExtra("price"));
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.confirm:
				submit();
				break;
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
				break;
			}
		}
	};

	private void initView(String price) {
		PersonalInfoModel person = PersonalInfoModel.sPerson;
		((TextView) findViewById(R.id.price)).setText(price);
		mName = (EditText) findViewById(R.id.name);
		mPhone = (EditText) findViewById(R.id.phone);
		// The phone field is prefilled from the profile's phone, falling back to its code when the
		// phone is blank; if both are blank it stays empty.
		if (Utils.isNotBlankString(person.getPhone())) {
			mPhone.setText(person.getPhone());
		} else if (Utils.isNotBlankString(person.getCode())) {
			mPhone.setText(person.getCode());
		}
		mAddress = (EditText) findViewById(R.id.address);
		mConfirm = (Button) findViewById(R.id.confirm);
		mConfirm.setOnClickListener(listener);
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
	}

	protected void submit() {
		// Values are read into final locals on the UI thread so the worker thread uses a snapshot
		// instead of touching the views.
		final String name = mName.getText().toString();
		final String phone = mPhone.getText().toString();
		final String address = mAddress.getText().toString();
		// All three fields must be non-blank; otherwise a short toast is shown and no dialog or
		// request is started.
		if (Utils.isBlankString(name) || Utils.isBlankString(phone)
				|| Utils.isBlankString(address)) {
			DialogFactory.showToast(ConfirmExchangeActivity.this,
					"请完善您的收货信息", Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = DialogFactory.showWaitDialog(ConfirmExchangeActivity.this,
				"正在提交兑换信息，请稍候...");
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
				String url = "http://app.service.example/app/exchange_done.do";
				HttpClientUtils.MyHttpParams params = new HttpClientUtils.MyHttpParams()
						.add("uid", sPerson.getId())
						.add("exchangeId", mExchangeId)
						.add("uname", name)
						.add("uphone", phone)
						.add("uAddress", address);
				reqResult = HttpClientUtils.sendPostRequest(url, params);
				sendHandlerMessage(handler, reqResult);
			}
		}).start();
	}

	/**
	 * Created while the activity is built, so it handles messages on the UI thread, which is where
	 * the dialog is closed and toasts are shown.
	 */
	Handler handler = new BaseHandler<ConfirmExchangeActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(ConfirmExchangeActivity.this,
						"很遗憾，提交兑换信息失败...", Toast.LENGTH_LONG).show();
			} else {
				parseExchangeResponse();
			}
		}
	};

	private void parseExchangeResponse() {
		super.parseResponse();
		// A blank resultCode after the base parseResponse is success; otherwise the server's
		// resultMsg is shown and the form stays open for another try.
		if (Utils.isBlankString(resultCode)) {
			DialogFactory.showToast(ConfirmExchangeActivity.this,
							"兑换成功，我们会尽快安排发货",
							Toast.LENGTH_LONG).show();
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		} else {
			DialogFactory.showToast(ConfirmExchangeActivity.this, resultMsg,
					Toast.LENGTH_SHORT).show();
		}
	}

}
