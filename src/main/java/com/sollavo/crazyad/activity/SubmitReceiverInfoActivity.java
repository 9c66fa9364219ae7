/*
 * Collects a prize winner's name, phone and delivery address and posts them to the server with the
 * prize id and the user's code. onCreate reads prizeId from the launching intent and prefills the
 * phone field before the user can tap submit. submit checks the three fields, shows a wait dialog
 * and posts on a worker thread. The reply reaches handler through a message bundle under the key
 * reqResult. The handler closes the dialog and either reports failure or passes the reply to
 * parseSubmitResponse, which closes the page on success.
 */
package com.sollavo.crazyad.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

/**
 * 提交收获地址页面
 * 
 */
public class SubmitReceiverInfoActivity extends BaseActivity {
	private HeaderBar mHeaderBar;
	private EditText mName, mPhone, mAddress;
	private Button mSubmit;
	/**
	 * Read once in onCreate from the intent extra prizeId and reused by every submit from this
	 * page.
	 */
	private String mPrizeId;
	private ProgressDialog progressDialog;

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
				break;
			case R.id.submit:
				submit();
				break;
			default:
				break;
			}
		}
	};

	private void initView() {
		PersonalInfoModel personalInfo = PersonalInfoModel.sPerson;
		mName = (EditText) findViewById(R.id.name);
		mPhone = (EditText) findViewById(R.id.phone);
		// Prefills the phone from the shared profile and falls back to the user's code when no
		// phone is stored; if both are blank the field stays empty for the user to fill.
		if (Utils.isNotBlankString(personalInfo.getPhone())) {
			mPhone.setText(personalInfo.getPhone());
		} else if (Utils.isNotBlankString(personalInfo.getCode())) {
			mPhone.setText(personalInfo.getCode());
		}
		mAddress = (EditText) findViewById(R.id.address);
		mSubmit = (Button) findViewById(R.id.submit);
		mSubmit.setOnClickListener(listener);

		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_receiver_info);
		// 获取PrizeId
		mPrizeId = getIntent().getStringExtra("prizeId");
		initView();
	}

	/**
	 * 用于提交用户领奖信息的请求返回消息的handler
	 */
	Handler handler = new BaseHandler<SubmitReceiverInfoActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			// The worker thread's reply arrives only through the message bundle; a blank string
			// stands for a request that returned nothing.
			reqResult = msg.getData().getString("reqResult");
			// 取消等待对话框
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}

			if (Utils.isBlankString(reqResult)) {
				// 加载失败
				DialogFactory.showToast(SubmitReceiverInfoActivity.this,
						"提交信息失败,稍后再试", Toast.LENGTH_SHORT).show();
			} else {
				parseSubmitResponse();
			}
		};
	};

	private void parseSubmitResponse() {
		super.parseResponse();
		// Here a blank resultCode means success, so the page closes with a success toast. Any code
		// shows the server's resultMsg and keeps the form open for another try.
		if (Utils.isBlankString(resultCode)) {
			DialogFactory.showToast(SubmitReceiverInfoActivity.this,
					"提交成功，我们会尽快安排发货", Toast.LENGTH_LONG).show();
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		} else {
			DialogFactory.showToast(SubmitReceiverInfoActivity.this, resultMsg,
					Toast.LENGTH_SHORT).show();
		}
	}

	protected void submit() {
		final String name = mName.getText().toString();
		final String phone = mPhone.getText().toString();
		final String address = mAddress.getText().toString();
		// All three fields must be non-blank; a single blank one only shows a toast and no request
		// is started.
		if (Utils.isBlankString(name) || Utils.isBlankString(phone)
				|| Utils.isBlankString(address)) {
			DialogFactory.showToast(this, "请完善您的收货信息", Toast.LENGTH_SHORT)
					.show();
		} else {
			progressDialog = DialogFactory.showWaitDialog(this,
					"正在提交收货信息，请稍候...");
			progressDialog.show();
			// The post runs off the UI thread, and the wait dialog opened just above stays until
			// the handler cancels it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					PersonalInfoModel personalInfo = PersonalInfoModel.sPerson;
					reqResult = HttpClientUtils
							.sendPostRequest(
									"http://app.service.example/app/AppAddWinnerAddress.do",
									new HttpClientUtils.MyHttpParams()
											.add("code",
													personalInfo.getCode())
											.add("prizeId", mPrizeId)
											.add("address", address)
											.add("userName", name)
											.add("phone", phone));
					sendHandlerMessage(handler, reqResult);
				}
			}).start();
		}
	}
}
