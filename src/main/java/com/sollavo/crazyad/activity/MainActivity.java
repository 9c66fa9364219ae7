/*
 * Hosts the app's tab pages in a MyViewPager with swiping turned off, so pages change only through
 * the NavigationBar callback, which leaves the old page and enters the new one through the
 * adapter. On creation it sets up the pages and registers itself as LoginActivity's listener, so
 * login and logout reach the adapter. It also starts push, selects tab index 3 when a forced
 * update is needed, and reconnects IM from the saved account. Back must be pressed twice within
 * 1.5 seconds to exit, which kills the process.
 */
package com.sollavo.crazyad.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.sollavo.crazyad.FirstTimeStartup;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.adapter.TabFragmentPagerAdapter;
import com.sollavo.crazyad.common.MyAlertDialog;
import com.sollavo.crazyad.im.IMManager;
import com.sollavo.crazyad.im.util.XmppTool;
import com.sollavo.crazyad.listener.LoginListener;
import com.sollavo.crazyad.model.SignParamsModel;
import com.sollavo.crazyad.utils.MyAutoUpdate;
import com.sollavo.crazyad.utils.SharePreferenceUtil;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.welcome.Whatsnews;
import com.sollavo.crazyad.widget.MyViewPager;
import com.sollavo.crazyad.widget.NavigationBar;

public class MainActivity extends BaseFragmentActivity implements LoginListener,
		NavigationBar.OnCheckedListener {
	private MyViewPager mViewPager;
	private NavigationBar mNavBar;
	private TabFragmentPagerAdapter mFragmentAdapter;
	private boolean mCanQuit = false;
	boolean causedByNavBar = false;

	private void createDeskShortcut() {
		// Sends the launcher shortcut broadcast; the shortcut opens the Whatsnews screen as a
		// launcher main entry rather than this activity.
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutIntent.putExtra("duplicate", false);
		// 需要现实的名称
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		// 快捷图片
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.ic_launcher);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 点击快捷图片，运行的程序主入口
		Intent intent = new Intent(getApplicationContext(), Whatsnews.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// 点击快捷方式的操作
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		sendBroadcast(shortcutIntent);
	}

	private void disableFirstStartupBroadcastReceiver() {
		PackageManager pm = getPackageManager();
		// The FirstTimeStartup component's enabled state acts as the stored first-run flag.
		// Disabling it marks the question as answered, and DONT_KILL_APP keeps the running process
		// alive.
		ComponentName cn = new ComponentName(this, FirstTimeStartup.class);
		pm.setComponentEnabledSetting(cn,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	private void initPushManager() {
		PushSettings.enableDebugMode(this, true);
		PushManager.startWork(getApplicationContext(),
				0,
				Utils.getMetaValue(this, "api_key"));
	}

	private void initView() {
		mViewPager = (MyViewPager) findViewById(R.id.view_pager);
		mNavBar = (NavigationBar) findViewById(R.id.navigation_bar);
		mFragmentAdapter = new TabFragmentPagerAdapter(
				getSupportFragmentManager(), this, this);
		mViewPager.setAdapter(mFragmentAdapter);
		mNavBar.setOnCheckedChangeListener(this);
		mNavBar.setBackgroundColor(Color.GRAY);
		mViewPager.setScanScroll(false);
	}

	private boolean isFirstTimeStartup() {
		PackageManager pm = getPackageManager();
		ComponentName componentName = new ComponentName(this,
				FirstTimeStartup.class);
		// Every state except an explicit disable counts as first startup, including the default
		// one.
		return pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}

	public void createDeskShortcutIfNeeded() {
		if (isFirstTimeStartup()) {
			final MyAlertDialog dialog = new MyAlertDialog(this,
					R.layout.alert_dialog);
			dialog.setTitle(R.string.create_shortcut);
			dialog.setMessage(R.string.sure_create_shortcut);
			dialog.setCancelable(true);
			dialog.setNegativeButton(R.string.no, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both answers disable the component, so the question is settled after a
					// single reply either way.
					disableFirstStartupBroadcastReceiver();
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					createDeskShortcut();
					disableFirstStartupBroadcastReceiver();
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Empty, so the default back handling never closes this screen; quitting goes through
	 * onKeyDown.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onCheckedChanged(int checkId) {
		// Reselecting the current tab does nothing. Otherwise the old page is left before the
		// switch and the new one is entered after it, with no scroll animation.
		int curItem = mViewPager.getCurrentItem();
		if (checkId != curItem) {
			mFragmentAdapter.leaveFragment(curItem);
			causedByNavBar = true;
			mViewPager.setCurrentItem(checkId, false);
			mFragmentAdapter.enterFragment(checkId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		createDeskShortcutIfNeeded();
		LoginActivity.setLoginListener(this);
		initPushManager();
		boolean isForceUpdate = MyAutoUpdate.needForceUpdate(this);
		if (isForceUpdate) {
			mNavBar.check(3);
		}
		SignParamsModel signParamsModel = new SharePreferenceUtil(this,
				"signparams").getSignParamsModelInfo();
		// IM is reconnected only when an earlier login saved a non-blank IM account.
		if (signParamsModel != null) {
			String iMAccount = signParamsModel.getImAccount();
			if (Utils.isNotBlankString(iMAccount)) {
				IMManager.Initialization(MainActivity.this, iMAccount,
						iMAccount);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On a second press inside the window, the current page is left, the XMPP connection
			// is closed and the process is killed.
			if (mCanQuit) {
				mFragmentAdapter.leaveFragment(mViewPager.getCurrentItem());
				finish();
				XmppTool.closeConnection();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				return true;
			} else {
				Toast.makeText(MainActivity.this,
						getResources().getString(R.string.sure_quit),
						Toast.LENGTH_SHORT).show();
				mCanQuit = true;
				// The flag resets after 1500 ms, so the second press must come within that time; a
				// first press returns false.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						mCanQuit = false;
					}
				}, 1500);
			}
		}
		return false;
	}

	@Override
	public void onLogin() {
		mFragmentAdapter.onLogin();
	}

	@Override
	public void onLogout() {
		mFragmentAdapter.onLogout();
	}

}
