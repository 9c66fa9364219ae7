/*
 * Runs the two-step password recovery screen: the user asks for an SMS verification code for a
 * phone number, then submits that number and code to get a new password. Every network call runs
 * on a new worker thread and reports back through sendVerCodeHandler with one of the MESSAGE_TYPE
 * codes. The handler then updates the dialogs, toasts and button state. A successful code check
 * leads to a second request, FindPWD.do, and the password it returns is shown in a dialog that
 * closes the activity. A Timer posts one tick per second to drive a countdown on the send-code
 * button.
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
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.common.MyAlertDialog;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.RegUtils;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class FindPwdActivity extends BaseActivity {
	
	/**
	 * These codes are set as msg.what by the workers and the timer task, and the switch in
	 * sendVerCodeHandler uses them to pick a branch, so they must stay distinct.
	 */
	private final int MESSAGE_TYPE_SEND_VER_CODE = 0;
	private final int MESSAGE_TYPE_UPDATE_REMAIN_TIME = 1;
	private final int MESSAGE_TYPE_VERIFY_VER_CODE = 2;
	private final int MESSAGE_TYPE_FIND_PWD = 3;
	
	
	private String phone;
	/**
	 * Seconds left before another code may be requested. It is set to 90 on a successful send and
	 * lowered once per timer tick.
	 */
	private int timeRemain;
	private EditText phoneEt;
	private EditText verCodeEt;
	private HeaderBar mHeaderBar;
	private Button resetPwdBtn;
	private Button sendVerCodeBtn;
	private ProgressDialog progressDialog;
	
	/**
	 * Receives every worker result and timer tick, so view and dialog changes happen here instead
	 * of on the worker or Timer thread. Worker results arrive under the "reqResult" key of the
	 * message data.
	 */
	Handler sendVerCodeHandler = new BaseHandler<FindPwdActivity>(FindPwdActivity.this) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Final step. The wait dialog opened by resetPwdSubmit stays up through both requests
			// and is closed only here, or in the verify branch on error.
			case MESSAGE_TYPE_FIND_PWD:
				
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				reqResult = msg.getData().getString("reqResult");
				parseFindPwdResponse();
				
				break;
			
			case MESSAGE_TYPE_SEND_VER_CODE:
				
				processVerificationCodeResponse(msg);
				break;
			
			// On the first tick timeTimeRemain is 90, so the label reads "(90)" and the counter
			// drops to 89. On the 91st tick, about 90 s later, it is 0, so the button is
			// re-enabled and the plain label comes back.
			case MESSAGE_TYPE_UPDATE_REMAIN_TIME:
				
				if (timeRemain > 0) {
					sendVerCodeBtn.setText(getApplication().getResources().getString(R.string.send_verification_code) + "("+ timeRemain + ")");
				} else {
					sendVerCodeBtn.setEnabled(true);
					sendVerCodeBtn.setText(getApplication().getResources().getString(R.string.send_verification_code));
				}
				timeRemain --;
				break;
				
			// A non-blank resultCode means the server rejected the code, so the dialog closes and
			// its message is shown. Otherwise the wait dialog stays open and the password request
			// goes out.
			case MESSAGE_TYPE_VERIFY_VER_CODE:
				
				reqResult = msg.getData().getString("reqResult");
				parseResponse();
				
				if (Utils.isNotBlankString(resultCode)) {
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog.dismiss();
					}
					showToast(getApplicationContext(), resultMsg, Toast.LENGTH_SHORT);
				} else {
					goFindPwd();
				}
				break;
			}
		}
	};
	
	/**
	 * One Timer is created lazily and reused. mTimerTask holds the current countdown task so that
	 * a new send can cancel it first.
	 */
	private MyTimerTask mTimerTask = null;
	private Timer mTimer = null;
	/**
	 * Does no UI work itself. It only posts a tick message, because TimerTask runs on the Timer's
	 * own thread.
	 */
	private class MyTimerTask extends TimerTask
	{
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MESSAGE_TYPE_UPDATE_REMAIN_TIME;
			sendVerCodeHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Uses the phone field saved by resetPwdSubmit, not the text box as it is now, so it sends the
	 * number that was checked with the code.
	 */
	private void goFindPwd() {

		new Thread(new Runnable(){
			@Override
			public void run() {
				reqResult = HttpClientUtils.sendPostRequest("https://app.adserver.example/app/FindPWD.do", 
						new HttpClientUtils.MyHttpParams().add("mdn", phone));
				sendHanderMessage(sendVerCodeHandler, reqResult, MESSAGE_TYPE_FIND_PWD);
			}
		}).start();
	}
	
	/**
	 * The phone box is filled in only when the caller passed a non-blank "phone" extra.
	 */
	private void initView(String defaultPhone) {
		
		phoneEt = (EditText)findViewById(R.id.et_register_phone);
		if (Utils.isNotBlankString(defaultPhone)) {
			phoneEt.setText(defaultPhone);
		}
	
		verCodeEt = (EditText)findViewById(R.id.et_verification_code);
		
		mHeaderBar = (HeaderBar)findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(this, -1);
		
		
		resetPwdBtn = (Button)findViewById(R.id.reset_pwd_btn);
		resetPwdBtn.setOnClickListener(this);
		
		sendVerCodeBtn = (Button)findViewById(R.id.send_verification_code_btn);
		sendVerCodeBtn.setOnClickListener(this);
	}
	
	/**
	 * A blank resultCode after parsing counts as success. Then the new password is read from
	 * result and shown. Otherwise the server's message is shown.
	 */
	private void parseFindPwdResponse() {
		super.parseResponse();
		if (Utils.isBlankString(resultCode)) {
			String pwd = null;
			// A reply that passes but has no "pwd" key ends here with a failure toast, so no
			// dialog is shown.
			try {
				pwd = result.getString("pwd");
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(this, "重置密码失败", Toast.LENGTH_LONG);
				return;
			}
			showConfirmDialog(phone, pwd);
			
		} else {
			showToast(this, resultMsg, Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * A blank body means the request gave no reply, so the server's result is not parsed at all.
	 */
	private void processVerificationCodeResponse(Message msg) {
		reqResult = msg.getData().getString("reqResult");
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}			
		if (Utils.isBlankString(reqResult)) {
			showToast(getApplicationContext(), "发送验证码失败", Toast.LENGTH_SHORT);
		} else {
		
			parseResponse();
			if (Utils.isNotBlankString(resultCode)) {
				showToast(getApplicationContext(), resultMsg, Toast.LENGTH_SHORT);
			} else {
				sendVerCodeBtn.setEnabled(false);
				// The countdown starts only after the server confirms the send. A failed send
				// leaves the button enabled.
				timeRemain = 90;
				
				// Cancels any earlier task so that two tasks never lower timeRemain at once.
				if (mTimerTask != null) {
					mTimerTask.cancel();
					mTimerTask = null;
				}
				mTimerTask = new MyTimerTask();
				if (mTimer == null) {
					mTimer = new Timer(true);
				}
				// A delay of 0 makes the first tick, "(90)", appear at once, and later ticks
				// follow every 1000 ms.
				mTimer.schedule(mTimerTask, 0, 1000);
				
				showToast(getApplicationContext(), "验证码发送成功，请注意查收短信", Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * 提交重置密码
	 */
	private void resetPwdSubmit() {
		// Kept in the field so that goFindPwd and the success dialog can use the same number
		// later.
		phone = phoneEt.getText().toString();
		String verCode = verCodeEt.getText().toString();
		if (Utils.isBlankString(phone) || Utils.isBlankString(verCode)) {
			
			showToast(this, "手机号码、验证码不能为空", Toast.LENGTH_SHORT);
			
		} else if (!RegUtils.isCellphone(phone)) {
			
			showToast(this, "输入的手机号不正确", Toast.LENGTH_LONG);
			
		} else {
			
			progressDialog = DialogFactory.showWaitDialog(this, "正在重置密码，请稍候....");
			progressDialog.show();
			// The wait dialog shown above is not closed here. It lasts through the verify request
			// and the reset request.
			verifyVerCode(phone,  verCode);
		}
	}
	
	/**
	 * 发送验证码
	 */
	private void sendVerificationCode() {
		// This local shadows the phone field, so sending a code does not change the number that a
		// later reset uses.
		final String phone = phoneEt.getText().toString();
		
		if (Utils.isBlankString(phone)) {
			
			showToast(this, "请先输入手机号码", Toast.LENGTH_SHORT);
			
		} else if (!RegUtils.isCellphone(phone)) {
			
			showToast(this, "手机号码有误", Toast.LENGTH_SHORT);
			
		} else {
			
			Runnable run = new Runnable(){
				@Override
				public void run() {
					reqResult = HttpClientUtils.sendPostRequest("https://app.adserver.example/app/sms_sendValidatorCode.do", 
							new HttpClientUtils.MyHttpParams().add("mdn", phone).add("type", "0"));
					
					sendHanderMessage(sendVerCodeHandler, reqResult, MESSAGE_TYPE_SEND_VER_CODE);
				}
			};
			
			progressDialog = DialogFactory.showWaitDialog(this, "正在发送验证码，请稍候....");
			progressDialog.show();
			new Thread(run).start();
		}
	}
	
	/**
	 * Returns whatever is in the phone box as the "phone" extra with RESULT_OK. Both a normal back
	 * press and the success dialog use this path.
	 */
	private void setResult() {
		Intent intent = new Intent();
		intent.putExtra("phone", phoneEt.getText().toString());
		setResult(RESULT_OK, intent);
	}
	
	/**
	 * The dialog cannot be cancelled, so the only way out is its button. That button returns the
	 * phone to the caller and closes the screen.
	 */
	private void showConfirmDialog(String phone, String pwd) {
		final MyAlertDialog dialog = new MyAlertDialog(this, R.layout.alert_dialog);
		
		dialog.setTitle("重置密码成功");
		dialog.setMessage("密码重置为：" + pwd + "\n为了您的账号安全，登陆后请尽快修改您的密码.");
		dialog.setCancelable(false);
		dialog.setPositiveButton("知道了", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setResult();
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
	}
	
	private void verifyVerCode(final String phone, final String verCode) {
		
		Runnable run = new Runnable(){

			@Override
			public void run() {
				reqResult = HttpClientUtils.sendPostRequest("https://app.adserver.example/app/sms_checkCode.do", 
						new HttpClientUtils.MyHttpParams().add("mdn", phone).add("code", verCode));
				
				sendHanderMessage(sendVerCodeHandler, reqResult, MESSAGE_TYPE_VERIFY_VER_CODE);
			}
		};
		new Thread(run).start();
	
	}
	
	@Override
	public void onBackPressed() {
		// Always reports RESULT_OK with the current phone, even when no reset took place.
		setResult();
		Util.hideInputState(this, getWindow().getDecorView().getWindowToken());
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	@Override
	public void onClick(View v) {
		// The base class sees the click first, and then the switch handles the buttons of this
		// screen.
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.left_btn:
			onBackPressed();
			break;
		case R.id.send_verification_code_btn:
			this.sendVerificationCode();
			break;
			
		case R.id.reset_pwd_btn:
			this.resetPwdSubmit();
			break;
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd);
		// The calling screen can pass a number under "phone" to fill the box in advance.
		String defaultPhone = getIntent().getStringExtra("phone");
		initView(defaultPhone);
	}
}
