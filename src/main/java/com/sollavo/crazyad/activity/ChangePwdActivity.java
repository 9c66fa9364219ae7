/*
 * Collects the old password and the new one entered twice, checks them on the UI thread, then
 * posts a signed change request from a background thread. The reply comes back through
 * changePwdHandler, which closes the wait dialog and either reports a network failure or lets
 * parseChangePwdResponse choose between an error toast and the login screen. saveNewPassword
 * copies the three inputs into fields before checkParams and pakagingReqParams read them, so that
 * order must be kept.
 */
package com.sollavo.crazyad.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.SignVerifyHelper;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ChangePwdActivity extends BaseActivity {
	private ProgressDialog progressDialog;
	private EditText oldPwdEt;
	private EditText newPwdEt;
	private EditText confirmPwdEt;
	private String oldPwd;
	private String newPwd;
	private String confirmPwd;

	private HeaderBar mHeaderBar;
	private Button mSubmit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd);
		initView();
	}

	/**
	 * Shared by the submit button and the header's left button; the switch dispatches on the
	 * clicked view's id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.modify_password:
				saveNewPassword();
				break;
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
				break;
			}
		}
	};

	private void initView() {
		oldPwdEt = (EditText) findViewById(R.id.et_pwd_old);
		newPwdEt = (EditText) findViewById(R.id.et_pwd_new);
		confirmPwdEt = (EditText) findViewById(R.id.et_pwd_confirm);
		mSubmit = (Button) findViewById(R.id.modify_password);
		mSubmit.setOnClickListener(listener);
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
	}

	protected void saveNewPassword() {
		oldPwd = oldPwdEt.getText().toString();
		newPwd = newPwdEt.getText().toString();
		confirmPwd = confirmPwdEt.getText().toString();
		// The dialog and request start only after every check passes; a failed check leaves the
		// screen as it is.
		if (checkParams()) {
			progressDialog = DialogFactory.showWaitDialog(ChangePwdActivity.this,
					"正在提交修改密码申请...");
			progressDialog.show();
			pakagingReqParams();
			new Thread(new Runnable() {
				@Override
				public void run() {
					reqResult = HttpClientUtils
							.sendPostRequest(
									"http://app.service.example/app/ChangePWD.do",
									params);
					sendHandlerMessage(changePwdHandler, reqResult);
				}
			}).start();
		}
	}

	@SuppressLint("HandlerLeak")
	Handler changePwdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			// A blank result is treated as a failed request rather than passed to the parser.
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(ChangePwdActivity.this,
						"很遗憾，密码修改失败...", Toast.LENGTH_LONG).show();
			} else {
				parseChangePwdResponse();
			}
		}
	};

	protected void parseChangePwdResponse() {
		super.parseResponse();
		// A non-blank resultCode after the base parseResponse means the server refused the change,
		// and its resultMsg is shown; a blank one means success.
		if (Utils.isNotBlankString(resultCode)) {
			DialogFactory.showToast(ChangePwdActivity.this, resultMsg,
					Toast.LENGTH_LONG).show();
		} else {
			DialogFactory.showToast(ChangePwdActivity.this,
					"密码修改成功，请重新登录", Toast.LENGTH_LONG).show();
			// On success this screen closes and the login screen opens, so the user signs in again
			// with the new password.
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			startActivity(LoginActivity.class, null);
		}

	}

	private void pakagingReqParams() {
		PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
		// The whole request is one signed value under the key a, built from the action name, user
		// id, both passwords and session id in that order.
		String verifyStr = SignVerifyHelper.sign(new String[] { "ChangePWD.do", sPerson.getId(),
				oldPwd, newPwd, sPerson.getSessionId() });
		params = new ArrayList<>();
		params.add(new BasicNameValuePair("a", verifyStr));
	}

	private boolean checkParams() {
		// Every check runs even after one fails, so several toasts can appear; for example an
		// empty old password plus differing new entries gives two toasts and returns false.
		boolean ret = true;
		if (Utils.isBlankString(oldPwd)) {
			DialogFactory.showToast(ChangePwdActivity.this, "请输入旧密码",
					Toast.LENGTH_LONG).show();
			ret = false;
		}
		if (Utils.isBlankString(newPwd)) {
			DialogFactory.showToast(ChangePwdActivity.this, "请输入新密码",
					Toast.LENGTH_LONG).show();
			ret = false;
		}
		if (Utils.isBlankString(confirmPwd)) {
			DialogFactory.showToast(ChangePwdActivity.this, "请再次输入新密码",
					Toast.LENGTH_LONG).show();
			ret = false;
		}
		// Two blank entries are equal and pass this check, but the blank checks above have already
		// set ret to false for them.
		if (!newPwd.equals(confirmPwd)) {
			DialogFactory.showToast(ChangePwdActivity.this,
					"两次输入的新密码不一样，请重新输入", Toast.LENGTH_LONG).show();
			ret = false;
		}
		return ret;
	}
}
