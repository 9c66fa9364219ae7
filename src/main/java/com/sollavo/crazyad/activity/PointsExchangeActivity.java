/*
 * Converts member points to cash. As points are typed, a watcher shows the cash equivalent at 2000
 * points per unit. The exchange button checks that the amount is a multiple of 2000 and within the
 * cached balance, then posts the request on a worker thread that hands the raw response to
 * handler. The handler closes the wait dialog and either reports a network error or lets
 * parseExchangeResponse choose between success, which closes the screen, and the server's message.
 */
package com.sollavo.crazyad.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

import java.math.BigDecimal;

public class PointsExchangeActivity extends BaseActivity {

	private TextView mCash;

	private EditText mPoints;

	private ProgressDialog progressDialog;

	private HeaderBar mHeaderBar;

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.exchange_btn:
				// The button always requests type 1, points to cash.
				startExchargeProcess(1);
				break;
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}

		}
	};
	/**
	 * Runs with the worker thread's result. The wait dialog is closed first, so every outcome
	 * leaves it dismissed.
	 */
	Handler handler = new BaseHandler<PointsExchangeActivity>(this) {
		public void handleMessage(android.os.Message msg) {
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			reqResult = msg.getData().getString("reqResult");
			// check response.
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(PointsExchangeActivity.this,
						"网络异常，请重试", Toast.LENGTH_LONG).show();
			} else {
				parseExchangeResponse();
			}
		}
	};

	/**
	 * Compares the requested amount with the cached balance for the given type and returns true
	 * when the amount is at most the balance. For example, 4000 points against a balance of 4000
	 * gives compareTo 0 and is allowed, while 6000 gives 1 and is refused.
	 */
	private boolean canExchange(int type) {
		PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
		BigDecimal decimal1, decimal2;
		if (type == 0) {
			decimal1 = new BigDecimal(mCash.getText().toString());
			decimal2 = new BigDecimal(sPerson.getCurrentMoney());
		} else {
			decimal1 = new BigDecimal(mPoints.getText().toString());
			decimal2 = new BigDecimal(sPerson.getCurrentPoint());
		}

		return (decimal1.compareTo(decimal2) == 1) ? false : true;
	}

	private void initView() {
		mPoints = (EditText) findViewById(R.id.points_num);
		mCash = (TextView) findViewById(R.id.cash_num);
		mPoints.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Skips the update while the cash view itself has focus. Integer division gives
				// the preview, so 4500 points shows 2. Input that is not a number clears the cash
				// text.
				if (!mCash.isFocused()) {
					if (Utils.isBlankString(s.toString())) {
						mCash.setText("");
					} else {
						try {
							mCash.setText(getResources().getString(
									R.string.points_excharge_num,
									String.valueOf(Integer.parseInt(s.toString()) / 2000)));
						} catch (NumberFormatException e) {
							e.printStackTrace();
							mCash.setText("");
						}
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});
		findViewById(R.id.exchange_btn).setOnClickListener(listener);
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
	}

	private void parseExchangeResponse() {

		super.parseResponse();
		// Same convention as the profile save: a blank resultCode after parseResponse means
		// success.
		if (Utils.isBlankString(resultCode)) {
			DialogFactory.showToast(PointsExchangeActivity.this, "兑换成功",
					Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		} else {
			DialogFactory.showToast(PointsExchangeActivity.this,
					resultMsg, Toast.LENGTH_SHORT).show();
		}

	}

	private void startExchargeProcess(int type) {
		// The cash text is empty whenever the points text is blank or not a number, because the
		// watcher clears it in those cases.
		if (Utils.isBlankString(mPoints.getText().toString())
				|| Utils.isBlankString(mCash.getText().toString())) {
			DialogFactory.showToast(this, "请输入要兑换的金额",
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				if (type == 1) {
					// Rejects amounts that the preview rounded down. 4500 leaves a remainder of
					// 500 and is refused, while 4000 passes. A number too large for int lands in
					// the catch below and gets the same message.
					if (Integer.parseInt(mPoints.getText().toString()) % 2000 != 0) { 
						DialogFactory.showToast(this,
								"积分必须是2000的整数倍", Toast.LENGTH_SHORT).show();
						return;
					}
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
				DialogFactory.showToast(this,
						"积分必须是2000的整数倍", Toast.LENGTH_SHORT).show();
				return;
			}
			// Read here only for the low-balance dialog.
			PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
			if (canExchange(type)) {
				if(type == 1){
					requestExchange(type, mPoints.getText().toString());
				} else {
					requestExchange(type, mCash.getText().toString());
				}
			} else {
				DialogFactory
						.showBalanceNotEnoughDialog(
								PointsExchangeActivity.this, sPerson);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.points_exchange);
		initView();
	}

	/**
	 * @param type
	 *            1 积分兑换现金，0 现金兑换积分
	 * @param amount
	 *            积分 或者现金的数量
	 */
	protected void requestExchange(final int type, final String amount) {
		progressDialog = DialogFactory.showWaitDialog(this, "处理中，请稍候...");
		progressDialog.show();
		// Puts the response in a bundle under the key "reqResult", which handler reads back.
		new Thread(new Runnable() {

			public void run() {
				PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
				HttpClientUtils.MyHttpParams params = new HttpClientUtils.MyHttpParams()
						.add("uid", sPerson.getId())
						.add("type", String.valueOf(type))
						.add("amount", amount);
				reqResult = HttpClientUtils.sendPostRequest(
						"http://app.adserver.example/app/recharge_exchange.do",
						params);
				message = new Message();
				bundle = new Bundle();
				bundle.putString("reqResult", reqResult);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}).start();
	}
}
