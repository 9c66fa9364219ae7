/*
 * Forwards a named event to Umeng analytics through MobclickAgent.onEvent.
 */
package com.sollavo.crazyad.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class UmengUtils {
	public static void UserEvent(Context context,String eventID){
		MobclickAgent.onEvent(context, eventID);
	}
}
