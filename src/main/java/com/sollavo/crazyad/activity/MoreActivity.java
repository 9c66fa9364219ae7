/*
 * Builds a menu screen whose rows open the feedback, profit rules, about and notification history
 * screens, shows the app version, and runs an update check. checkForUpdate shows a wait dialog and
 * posts the current version code with osType "1" on a background thread. The reply is passed to
 * updateHandler on the main thread, which closes the dialog and either shows a failure toast or
 * calls parseCheckUpdateResponse. That method gives a version URL and force-update flag to a new
 * MyAutoUpdate, replacing the one created in initView. reqResult, resultCode and resultMsg are
 * fields not declared in this class and are shared between the thread and the handler.
 */
package com.sollavo.crazyad.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.Config;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.VersionUpdate;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.MyAutoUpdate;
import com.sollavo.crazyad.utils.Utils;

import org.json.JSONException;

/**
 * 更多
 * 
 */
public class MoreActivity extends BaseActivity {

	private TextView versionUpdateTv;
	private TextView adviceFeedbackTv;
	private TextView profitRulesTv;
	private TextView aboutUsTv;
	private TextView appVersionTv;
	private TextView notificationHistory;

	private MyAutoUpdate autoUpdate;
	private int userVerCode;
	private String versionUrl;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_about_app);
		initView();
	}
	
	private void initView() {
		versionUpdateTv = (TextView) findViewById(R.id.tv_about_version);
		versionUpdateTv.setOnClickListener(listener);
		adviceFeedbackTv = (TextView) findViewById(R.id.tv_about_feedback);
		adviceFeedbackTv.setOnClickListener(listener);
		profitRulesTv = (TextView) findViewById(R.id.tv_about_profit_rules);
		profitRulesTv.setOnClickListener(listener);
		aboutUsTv = (TextView) findViewById(R.id.tv_about_us);
		aboutUsTv.setOnClickListener(listener);
		appVersionTv = (TextView) findViewById(R.id.tv_about_app_version);
		autoUpdate = new MyAutoUpdate(this);
		if (autoUpdate != null) {
			// getCurrentVersion runs before versionName is read here, and checkForUpdate later
			// reads versionCode from this same object.
			autoUpdate.getCurrentVersion();
			// Any build mode other than publish appends the mode name to the label, giving
			// "versionName mode" instead of just the version name.
			if(Config.mode != Config.Mode.publish){
				appVersionTv.setText(autoUpdate.versionName+" "+Config.mode.toString());
			}else{
				appVersionTv.setText(autoUpdate.versionName);
			}
		}
		
		notificationHistory = (TextView) findViewById(R.id.notification_history);
		notificationHistory.setOnClickListener(listener);
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_about_version:
				checkForUpdate();
				break;
			case R.id.tv_about_feedback:
				startActivity(FeedbackActivity.class, null);
				break;
			case R.id.tv_about_profit_rules:
				startActivity(ProfitRulesActivity.class, null);
				break;
			case R.id.tv_about_us:
				startActivity(AboutUSActivity.class, null);
				break;
			case R.id.notification_history:
				startActivity(NotificationHistoryActivity.class, null);
				break;
			}
		}
	};
	
	/**
	 * 检查版本更新
	 */
	protected void checkForUpdate() {
		// Copied into a field on the main thread before the request thread starts, so the thread
		// sends a fixed value.
		userVerCode = autoUpdate.versionCode;

		progressDialog = DialogFactory.showWaitDialog(this, "正在检查更新，请稍候...");
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				reqResult = HttpClientUtils.sendPostRequest(
						"https://app.service.example/app/AppUpdate.do",
						new HttpClientUtils.MyHttpParams()
								.add("userVer", String.valueOf(userVerCode))
								.add("osType","1")
				);
				// The handler reads the reply back from the message data under "reqResult"; a null
				// or blank reply is treated as a failed check.
				sendHandlerMessage(updateHandler, reqResult);
			}
		}).start();
	}

	/**
	 * 检查版本更新处理器
	 */
	Handler updateHandler = new BaseHandler<MoreActivity>(this){
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}

			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(MoreActivity.this,
						"很遗憾，检查更新失败...", Toast.LENGTH_LONG).show();
			} else {
				parseCheckUpdateResponse();
			}
		};
	};

	/**
	 * 检查版本更新接口返回数据解析
	 */
	protected void parseCheckUpdateResponse() {
		// A non-blank resultCode after super.parseResponse() marks an error reported by the
		// server, and its resultMsg is shown as is; only a blank code goes on to read version
		// data.
		super.parseResponse();

		if (Utils.isNotBlankString(resultCode)) {
			Toast.makeText(this, resultMsg, Toast.LENGTH_LONG).show();
		} else {
			VersionUpdate mVersionUpdate = new VersionUpdate();
			try {
				// If parsing throws, the empty VersionUpdate created above stays in use and its
				// URL and flag are read from it.
				mVersionUpdate = VersionUpdate.getModelFromJson(reqResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			versionUrl = mVersionUpdate.getVersionUrl();
			int forceUpdate = mVersionUpdate.getForceUpdate();
			// Only a non-blank URL starts MyAutoUpdate.check; otherwise the same failure toast
			// appears as for a blank reply.
			if (Utils.isNotBlankString(versionUrl)) {
				autoUpdate = new MyAutoUpdate(MoreActivity.this, versionUrl, forceUpdate);
				autoUpdate.check();
			} else {
				DialogFactory.showToast(MoreActivity.this,
						"很遗憾，检查更新失败...", Toast.LENGTH_LONG).show();
			}
		}

	}
}
