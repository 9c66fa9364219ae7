/*
 * Registers a phone in three server steps, each a POST on a new thread whose reply comes back to
 * mHandler under a message type: send an SMS code, check the code, then submit the signed
 * registration. A successful check leads straight into registerSubmit, so one wait dialog stays up
 * across both requests and is dismissed only on an error or on the final reply. A separate
 * self-posting message drives a 90-second countdown on the send button.
 */
package com.sollavo.crazyad.activity;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.common.MyAlertDialog;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.RegUtils;
import com.sollavo.crazyad.utils.SignVerifyHelper;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

/**
 * 注册界面: the code is sent and checked as in FindPwdActivity, then UserRegister.do registers the phone.
 */
public class RegisterActivity extends BaseActivity {

	/**
	 * Message types for mHandler; all but MESSAGE_TYPE_UPDATE_REMAIN_TIME name the request whose
	 * reply the message carries.
	 */
	private final int MESSAGE_TYPE_SEND_VER_CODE = 0;
	private final int MESSAGE_TYPE_UPDATE_REMAIN_TIME = 1;
	private final int MESSAGE_TYPE_VERIFY_VER_CODE = 2;
	private final int MESSAGE_TYPE_REGISTER = 3;

	/**
	 * Set by verifySubmit, so registerSubmit, run later from the handler, signs the same values
	 * that were checked.
	 */
	private String phone;
	private String verCode;
	private String pwd;
	private int timeRemain;
	private EditText phoneEt;
	private EditText verCodeEt;
	private EditText pwdEt;
	private EditText inviteCodeEt;
	private CheckBox agreeCb;
	private Button sendVerCodeBtn;
	private ProgressDialog progressDialog;

	Handler mHandler = new BaseHandler<RegisterActivity>(RegisterActivity.this) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Countdown ticks carry no reply, so they skip the response parsing below.
			if (msg.what == MESSAGE_TYPE_UPDATE_REMAIN_TIME) {
				updateRemainTime();
				return;
			}
			reqResult = msg.getData().getString("reqResult");
			// A blank reply ends the step with the network message, whichever request it answered.
			if (Utils.isBlankString(reqResult)) {
				dismissProgress();
				showToast(getApplicationContext(), "网络不给力，请稍后再试", Toast.LENGTH_SHORT);
				return;
			}
			parseResponse();
			// A non-blank resultCode after parseResponse is taken as a failure, and its resultMsg
			// is shown instead of moving on.
			if (Utils.isNotBlankString(resultCode)) {
				dismissProgress();
				showToast(getApplicationContext(), resultMsg, Toast.LENGTH_SHORT);
			} else if (msg.what == MESSAGE_TYPE_SEND_VER_CODE) {
				dismissProgress();
				// The button stays disabled until updateRemainTime counts down to zero.
				sendVerCodeBtn.setEnabled(false);
				timeRemain = 90;
				updateRemainTime();
				showToast(getApplicationContext(), "验证码发送成功，请注意查收短信", Toast.LENGTH_LONG);
			} else if (msg.what == MESSAGE_TYPE_VERIFY_VER_CODE) {
				// No dismissProgress here: the dialog from verifySubmit stays up while the
				// registration is posted.
				registerSubmit();
			} else if (msg.what == MESSAGE_TYPE_REGISTER) {
				dismissProgress();
				showToast(getApplicationContext(), "注册成功，请登录", Toast.LENGTH_LONG);
				// Success returns to the previous screen, hiding the keyboard on the way.
				onBackPressed();
			}
		}
	};

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}
	}

	private void updateRemainTime() {
		String text = getResources().getString(R.string.send_verification_code);
		// Shows the count, then lowers it and posts the next tick a second later. Starting from 90
		// the button reads 90 down to 1, and the tick that finds 0 re-enables it and restores the
		// plain text about 90 seconds after sending.
		if (timeRemain > 0) {
			sendVerCodeBtn.setText(text + "(" + timeRemain + ")");
			timeRemain--;
			mHandler.sendEmptyMessageDelayed(MESSAGE_TYPE_UPDATE_REMAIN_TIME, 1000);
		} else {
			sendVerCodeBtn.setEnabled(true);
			sendVerCodeBtn.setText(text);
		}
	}

	/**
	 * Each call starts its own thread; the reply, blank or not, goes to mHandler through
	 * sendHanderMessage under messageId.
	 */
	private void post(final String url, final ArrayList<BasicNameValuePair> params, final int messageId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendHanderMessage(mHandler, HttpClientUtils.sendPostRequest(url, params), messageId);
			}
		}).start();
	}

	/**
	 * 发送验证码
	 */
	private void sendVerificationCode() {
		// A local copy: only verifySubmit sets the phone field that registration uses.
		String phone = phoneEt.getText().toString();
		if (Utils.isBlankString(phone)) {
			showToast(this, "请先输入手机号码", Toast.LENGTH_SHORT);
		} else if (!RegUtils.isCellphone(phone)) {
			showToast(this, "手机号码有误", Toast.LENGTH_SHORT);
		} else {
			progressDialog = DialogFactory.showWaitDialog(this, "正在发送验证码，请稍候....");
			progressDialog.show();
			post("http://app.adserver.example/app/sms_sendValidatorCode.do",
					new HttpClientUtils.MyHttpParams().add("mdn", phone).add("type", "1"),
					MESSAGE_TYPE_SEND_VER_CODE);
		}
	}

	/**
	 * 校验输入，再校验验证码
	 */
	private void verifySubmit() {
		phone = phoneEt.getText().toString();
		verCode = verCodeEt.getText().toString();
		pwd = pwdEt.getText().toString();
		// The checks run in order, so only the first failing one is reported.
		if (Utils.isBlankString(phone) || Utils.isBlankString(verCode) || Utils.isBlankString(pwd)) {
			showToast(this, "手机号码、验证码、密码不能为空", Toast.LENGTH_SHORT);
		} else if (!RegUtils.isCellphone(phone)) {
			showToast(this, "输入的手机号不正确", Toast.LENGTH_LONG);
		} else if (!agreeCb.isChecked()) {
			showToast(this, getResources().getString(R.string.agree_first), Toast.LENGTH_SHORT);
		} else {
			progressDialog = DialogFactory.showWaitDialog(this, "正在注册，请稍候....");
			progressDialog.show();
			post("http://app.adserver.example/app/sms_checkCode.do",
					new HttpClientUtils.MyHttpParams().add("mdn", phone).add("code", verCode),
					MESSAGE_TYPE_VERIFY_VER_CODE);
		}
	}

	/**
	 * 提交注册
	 */
	private void registerSubmit() {
		// The action name and all four values go through SignVerifyHelper.sign and travel as the
		// single parameter "a". The invite code is read at this moment and may be empty.
		String sign = SignVerifyHelper.sign(new String[] { "UserRegister.do", phone, pwd, verCode,
				inviteCodeEt.getText().toString() });
		post("https://api.example/app/UserRegister.do",
				new HttpClientUtils.MyHttpParams().add("a", sign), MESSAGE_TYPE_REGISTER);
	}

	private void showProtocol() {
		final MyAlertDialog dialog = new MyAlertDialog(this, R.layout.reg_protocol_dialog);
		dialog.setPositiveButton(R.string.ensure, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Hides the keyboard for the header button, the system back key and the success path
		// alike.
		Util.hideInputState(this, getWindow().getDecorView().getWindowToken());
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			onBackPressed();
			break;
		case R.id.send_verification_code_btn:
			sendVerificationCode();
			break;
		case R.id.protocol:
			showProtocol();
			break;
		case R.id.register_btn:
			verifySubmit();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		((HeaderBar) findViewById(R.id.header_bar)).setLeftButtonOnClickedListener(this, -1);
		phoneEt = (EditText) findViewById(R.id.et_register_phone);
		// A phone passed by the caller prefills the field.
		phoneEt.setText(getIntent().getStringExtra("phone"));
		verCodeEt = (EditText) findViewById(R.id.et_verification_code);
		pwdEt = (EditText) findViewById(R.id.et_register_pwd);
		inviteCodeEt = (EditText) findViewById(R.id.et_invite_code);
		agreeCb = (CheckBox) findViewById(R.id.agree);
		sendVerCodeBtn = (Button) findViewById(R.id.send_verification_code_btn);
		sendVerCodeBtn.setOnClickListener(this);
		findViewById(R.id.protocol).setOnClickListener(this);
		findViewById(R.id.register_btn).setOnClickListener(this);
	}
}
