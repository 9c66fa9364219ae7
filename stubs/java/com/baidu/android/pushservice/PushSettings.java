// Stand-in for the Baidu Push SDK (not served as a jar that runs here): debug logging switch.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
	static boolean sDebug;

	public static void enableDebugMode(Context context, boolean debug) {
		sDebug = debug;
	}
}
