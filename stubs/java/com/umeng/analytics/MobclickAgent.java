// Stand-in for the Umeng analytics SDK (not served as a jar that runs here): records events in memory instead of sending them.
package com.umeng.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;

public class MobclickAgent {
	/** Every event id passed to onEvent, in order, for tests. */
	public static final List<String> sEvents = Collections.synchronizedList(new ArrayList<String>());

	public static void onEvent(Context context, String eventId) {
		sEvents.add(eventId);
	}

	/** Page sessions are not counted here. */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
