/*
 * Any broadcast it receives is dropped unread.
 */
package com.sollavo.crazyad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives nothing; its enabled state in the package manager is the first-start flag that
 * MainActivity reads and clears.
 */
public class FirstTimeStartup extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
