// Stand-in for the Baidu Push SDK (not served as a jar that runs here): binds with local ids and hands bind results, messages and notification clicks to the app's own receivers as broadcasts.
package com.baidu.android.pushservice;

import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class PushManager {
	private static final String TAG = "PushManager";
	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";
	private static int sNotificationId;

	/**
	 * Binds and broadcasts the result (action RECEIVE, extras method="method_bind", int error_msg,
	 * byte[] content = UTF-8 JSON {"request_id", "response_params":{"appid","user_id","channel_id"}}).
	 * appid comes from the api key; user and channel ids are made once and kept in preferences.
	 * A blank api key fails with error_msg 1 and no ids.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		// loginType is ignored and the third argument is always treated as an API key, whereas the
		// SDK also accepts an access token by login type.
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		try {
			JSONObject content = new JSONObject();
			content.put("request_id", UUID.randomUUID().toString());
			if (TextUtils.isEmpty(apiKey)) {
				intent.putExtra("error_msg", 1);
			} else {
				SharedPreferences prefs = context.getSharedPreferences("baidu_push", Context.MODE_PRIVATE);
				String userId = prefs.getString("user_id", null);
				String channelId = prefs.getString("channel_id", null);
				if (userId == null || channelId == null) {
					UUID uuid = UUID.randomUUID();
					userId = Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);
					channelId = Long.toString(uuid.getLeastSignificantBits() & Long.MAX_VALUE);
					prefs.edit().putString("user_id", userId).putString("channel_id", channelId).commit();
				}
				JSONObject params = new JSONObject();
				// The SDK returns the app id registered for the key; here it is only a hash of the
				// key, so it matches no console app id.
				params.put("appid", Integer.toString(apiKey.hashCode() & Integer.MAX_VALUE));
				params.put("user_id", userId);
				params.put("channel_id", channelId);
				content.put("response_params", params);
				intent.putExtra("error_msg", 0);
			}
			intent.putExtra("content", content.toString().getBytes(Charset.forName("UTF-8")));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		if (PushSettings.sDebug) {
			Log.d(TAG, "bind " + intent.getExtras());
		}
		context.sendBroadcast(intent);
	}

	/** Delivers a pushed message to the app: action MESSAGE with extra "message_string". */
	public static void deliverMessage(Context context, String message) {
		Intent intent = new Intent(ACTION_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("message_string", message);
		if (PushSettings.sDebug) {
			Log.d(TAG, "message " + message);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * Delivers a pushed notice: a status-bar notification whose click broadcasts action
	 * notification.CLICK with extras "notification_title" and "notification_content".
	 */
	public static void deliverNotification(Context context, String title, String description) {
		Intent click = new Intent(ACTION_NOTIFICATION_CLICK);
		click.setPackage(context.getPackageName());
		click.putExtra("notification_title", title);
		click.putExtra("notification_content", description);
		int id = ++sNotificationId;
		Notification notification = new Notification.Builder(context).setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title).setContentText(description).setAutoCancel(true)
				.setContentIntent(PendingIntent.getBroadcast(context, id, click, PendingIntent.FLAG_IMMUTABLE)).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(TAG, id, notification);
	}
}
