/*
 * The Application object keeps its context for static access, starts the Baidu map SDK and loads
 * the saved member at process start. It also keeps a stack of live activities, which
 * BaseFragmentActivity fills and empties in onCreate and onDestroy.
 */
package com.sollavo.crazyad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.sollavo.crazyad.model.PersonalInfoModel;

import java.util.Stack;

public class CrazyAdApplication extends Application {
	/** The activity last resumed; dialogs about pushed events are shown on it. */
	public static Activity sTopActivity;
	/** City of the last reverse-geocoded position, without the "市" suffix. */
	public static String sMyLocationCity;
	private static Context sContext;

	/**
	 * Removal is by identity from anywhere in the stack, not only from the top.
	 */
	private Stack<Activity> mActivities = new Stack<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
		// The map SDK must be ready before any MapView is inflated.
		SDKInitializer.initialize(this);
		// The saved member (or an empty one), so sPerson is never null.
		PersonalInfoModel.getPersonalInfo(this);
	}

	public static Context getContext() {
		// Null until onCreate has run.
		return sContext;
	}

	public void pushActivity(Activity activity) {
		mActivities.push(activity);
	}

	public void popActivity(Activity activity) {
		mActivities.remove(activity);
		// Clears the top activity when it is the one leaving, so no dialog is shown on a destroyed
		// activity.
		if (sTopActivity == activity)
			sTopActivity = null;
	}
}
