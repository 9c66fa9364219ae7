/*
 * Each instance registers itself with CrazyAdApplication on create and unregisters on destroy. It
 * reports resume and pause to Umeng analytics and becomes the top activity when resumed.
 */
package com.sollavo.crazyad.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sollavo.crazyad.CrazyAdApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * The FragmentActivity counterpart of BaseActivity: activity stack, analytics and top activity.
 */
public class BaseFragmentActivity extends FragmentActivity {
	public CrazyAdApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast holds only while CrazyAdApplication is the app's Application class.
		application = (CrazyAdApplication) getApplicationContext();
		application.pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// popActivity also clears sTopActivity when it still points at this activity.
		application.popActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		CrazyAdApplication.sTopActivity = this;
	}
}
