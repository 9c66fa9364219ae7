/*
 * Logs a user in by phone and password. A tap on the login button runs loginSubmit, which checks
 * the input, allows only one account per device, signs the request and posts it on a worker
 * thread. The reply comes back through mHandler to loginResponsed and then parseLoginResponse. On
 * success the profile and the device's account list are saved, IM is started, and
 * UpdatePersonalInfoHelper fetches the full profile; its onUpdated callback notifies
 * sLoginListener and closes the screen. isLimitLoginPhone also loads loginSpf and loginPhones, so
 * parseLoginResponse relies on that check having run first.
 */
package com.sollavo.crazyad.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.im.IMManager;
import com.sollavo.crazyad.lbs.LBSCloudUtil;
import com.sollavo.crazyad.listener.LoginListener;
import com.sollavo.crazyad.model.BaiduPushInfo;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.model.SignParamsModel;
import com.sollavo.crazyad.model.UpdatePersonalInfoHelper;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.SharePreferenceUtil;
import com.sollavo.crazyad.utils.SignVerifyHelper;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.ArrayList;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements
		UpdatePersonalInfoHelper.UpdatePersonalInfoListener {
	private HeaderBar mHeaderBar;
	private Button loginIv;
	private TextView findPwdIv;
	private TextView registerTv;
	private EditText accountsEt;
	private EditText passwordEt;
	private String phone;
	private String pwd;
	private ProgressDialog progressDialog;
	private SharePreferenceUtil loginSpf;
	private Set<String> loginPhones;
	/**
	 * Signed request string, account and masked password read from the "signparams" preferences;
	 * they are reused for the next login when the remember box is ticked.
	 */
	private SignParamsModel savedSignParams;
	SharePreferenceUtil signParamsSpf;
	public static LoginListener sLoginListener;
	private CheckBox rememberPwd;

	Handler mHandler = new BaseHandler<LoginActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The reply body is read from the message's "reqResult" entry, replacing the value the
			// worker thread wrote to the field, before the response is processed.
			reqResult = msg.getData().getString("reqResult");
			loginResponsed();
		}
	};

	private PersonalInfoModel getPersonalInfo() {
		PersonalInfoModel personInfoModel = null;
		if (result != null) {
			try {
				// If parsing throws, personInfoModel stays null and the caller reports a failed
				// login.
				personInfoModel = PersonalInfoModel.getModelFromJson(reqResult);
				if (personInfoModel != null) {
					// When the returned profile matches the entered phone neither by phone nor by
					// code, the "crazy" preferences are cleared before the new profile is written.
					if (!phone.equals(personInfoModel.getPhone())
							&& !phone.equals(personInfoModel.getCode())) {
						new SharePreferenceUtil(this, "crazy").clear();
					}
					PersonalInfoModel.update(this, personInfoModel);
				}
			} catch (JSONException | JsonParseException e) {
				e.printStackTrace();
				Log.e("CrazyAD", "登录返回的个人信息数据即解析异常");
			}
		}
		return personInfoModel;
	}

	private void initData() {
		// A saved account means the remember box was ticked last time, so the phone and the
		// underscore mask are filled in and the soft keyboard stays hidden.
		if (Utils.isNotBlankString(savedSignParams.getAccount())) {
			accountsEt.setText(savedSignParams.getAccount());
			passwordEt.setText(savedSignParams.getFakePwd());
			rememberPwd.setChecked(true);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	private void initView() {
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(this, -1);
		loginIv = (Button) findViewById(R.id.login_btn);
		loginIv.setOnClickListener(this);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_login_phone);
		accountsEt = (EditText) rl.findViewById(R.id.et_login_phone);
		passwordEt = (EditText) findViewById(R.id.et_login_pwd);
		findPwdIv = (TextView) findViewById(R.id.find_pwd);
		findPwdIv.setOnClickListener(this);
		rememberPwd = (CheckBox) findViewById(R.id.rem_pwd);
		registerTv = (TextView) findViewById(R.id.register);
		registerTv.setOnClickListener(this);
	}

	/**
	 * 判断是否超标登录了手机
	 * 
	 * @return true表示超标，不允许登录
	 */
	private boolean isLimitLoginPhone(String phone) {
		loginSpf = new SharePreferenceUtil(this, "login_info");
		loginPhones = loginSpf.getLoginInfo();
		int size = loginPhones.size();
		// True only when some phone is already recorded and this one is not among them. With {A}
		// stored, A passes and B is refused; an empty set lets any phone through.
		if (size > 0
				&& (!loginPhones.contains(phone) && size >= 1)) {
			return true;
		}
		return false;
	}

	public static boolean loginIfNeed(Context context, Activity activity) {
		// Returns true after redirecting to the login screen with a toast; activity may be null,
		// which only skips the slide animation.
		if (!PersonalInfoModel.getPersonalInfo(context).isAlreadyLogin()) {
			Intent mIntent;
			mIntent = new Intent();
			mIntent.setClass(context, LoginActivity.class);
			context.startActivity(mIntent);
			if (activity != null) {
				activity.overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
			Toast.makeText(context,
					context.getResources().getString(R.string.need_login_first),
					Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	/**
	 * 登录返回内容处理
	 */
	private void loginResponsed() {
		// The dialog is closed here because parseLoginResponse, which normally closes it, is not
		// reached for a blank reply.
		if (Utils.isBlankString(reqResult)) {
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			showToast(getApplicationContext(), "亲，登录失败了....",
					Toast.LENGTH_LONG);
		} else {
			try {
				parseLoginResponse();
			} catch (Exception e) {
				Log.e("CrazyAD", "登录response数据处理异常");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 登录操作
	 */
	private void loginSubmit(String phone, String pwd) {
		// checkLoginParams returns true for unusable input, so a true result stops the login.
		if (checkLoginParams(phone, pwd)) {
			showToast(LoginActivity.this, "亲，帐号密码是不是填错了？",
					Toast.LENGTH_LONG);
		} else if (isLimitLoginPhone(phone)) {
			showToast(LoginActivity.this,
					"每个手机只能登录1个账号",
					Toast.LENGTH_LONG);
		} else {
			if (isNetworkAvailable()) {
				progressDialog = DialogFactory.showWaitDialog(LoginActivity.this,
						"正在登录，请稍候....");
				progressDialog.show();
				String signParams = savedSignParams.getSignParams();
				// The saved signature is reused only when it exists and both the account and the
				// password field equal what was saved. Because the saved password is a mask,
				// leaving the filled-in underscores untouched reuses it. Anything else signs a
				// fresh request with the IMEI appended to the password.
				if (Utils.isBlankString(signParams)
						|| !savedSignParams.getAccount().equals(phone)
						|| !savedSignParams.getFakePwd().equals(pwd)) {

					String imei = Utils.getImei(this);
					signParams = SignVerifyHelper.sign(new String[] {
							"UserLogin.do", phone, pwd + "," + imei });
				}
				params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("a", signParams));

				if (rememberPwd.isChecked()) {
					savedSignParams.setAccount(phone);
					savedSignParams.setSignParams(signParams);
					// Only a mask is stored: the regex "." matches each character, so "abc123"
					// becomes "______", the same length as the real password.
					savedSignParams.setFakePwd(pwd.replaceAll(".", "_"));
				} else {
					savedSignParams.clear();
				}

				// The request runs off the UI thread, and its result is handed back through
				// mHandler rather than handled here.
				new Thread(new Runnable() {

					@Override
					public void run() {
						reqResult = HttpClientUtils.sendPostRequest(
								"https://api.example/app/UserLogin.do",
								params);
						sendHanderMessage(mHandler, reqResult);
					}
				}).start();
			} else {
				showToast(LoginActivity.this, "亲，你的网貌似断了，重新织网吧....",
						Toast.LENGTH_LONG);
			}
		}
	}

	public static void setLoginListener(LoginListener listener) {
		sLoginListener = listener;
	}

	private void startRegisterActivity(String phone) {
		Bundle bundle = new Bundle();
		bundle.putString("phone", phone);
		startActivity(RegisterActivity.class, bundle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one used for the find-password screen. The returned phone is
		// filled in and the password field is emptied, so the old mask no longer matches the saved
		// one.
		if (requestCode == 0 && data != null) {
			String str = data.getExtras().getString("phone");
			if (Utils.isNotBlankString(str)) {
				accountsEt.setText(str);
			}
			passwordEt.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			phone = accountsEt.getText().toString();
			pwd = passwordEt.getText().toString();
			loginSubmit(phone, pwd);
			break;
		case R.id.register:
			String str = accountsEt.getText().toString();
			startRegisterActivity(str);
			break;
		case R.id.find_pwd:
			str = accountsEt.getText().toString();
			Bundle bundle = new Bundle();
			bundle.putString("phone", str);
			startActivityForResult(FindPwdActivity.class, bundle, 0);
			break;
		case R.id.left_btn:
			Util.hideInputState(LoginActivity.this,
					getWindow().getDecorView().getWindowToken());
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_login);
		signParamsSpf = new SharePreferenceUtil(this,
				"signparams");
		savedSignParams = signParamsSpf.getSignParamsModelInfo();
		initView();
		initData();
	}

	@Override
	public void onFailed() {

	}

	@Override
	public void onUpdated() {
		// Runs once UpdatePersonalInfoHelper has fetched the profile; only then is the login
		// reported and the screen closed.
		if (sLoginListener != null)
			sLoginListener.onLogin();
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * 登陆数据处理方法
	 */
	public void parseLoginResponse() {
		parseResponse();
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}
		// A blank resultCode after parseResponse means success; any other value shows resultMsg
		// instead.
		if (Utils.isBlankString(resultCode)) {
			PersonalInfoModel personInfoModel = getPersonalInfo();
			if (personInfoModel == null) {
				showToast(getApplicationContext(), "亲，登录失败了....", Toast.LENGTH_LONG);
				return;
			}
			showToast(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT);
			BaiduPushInfo.updateBaiduPushInfoToServer(null, null);// 更新
			// The profile id becomes the IM account. It is saved with the sign parameters before
			// IMManager receives it for both of its arguments.
			savedSignParams.setImAccount(personInfoModel.getId());// 设置im账号
			signParamsSpf.saveSignParamsModelInfo(savedSignParams);
			// Recording the phone here is what makes isLimitLoginPhone refuse any other account on
			// this device later.
			loginPhones.add(phone);// 记录本机已登录的账号
			loginSpf.saveLoginInfo(loginPhones);
			new UpdatePersonalInfoHelper<LoginActivity>(this, this,
					personInfoModel, this).requestPersonalInfoFromServer();
			Utils.closeInputPanel(this, getWindow().getDecorView()
					.getWindowToken());
			IMManager.Initialization(LoginActivity.this,
					savedSignParams.getImAccount(),
					savedSignParams.getImAccount());
			if (BaiduPushInfo.getInstance().getBDLocation() != null) {
				// The location upload runs only when a location is known, and the display name
				// falls back to the phone when sPerson has no code name.
				LBSCloudUtil.updatePoi("90145", "" + phone,Utils.isBlankString(PersonalInfoModel.sPerson.getCodeName())?phone:PersonalInfoModel.sPerson.getCodeName(), BaiduPushInfo.getInstance().getBDLocation());
			}
		} else {
			showToast(LoginActivity.this, resultMsg, Toast.LENGTH_SHORT);
		}
	}
}
