// Stand-in for the Baidu Push SDK (not served as a jar that runs here): binds with local ids and hands bind results and messages to the app's own receivers as broadcasts.
package com.baidu.android.pushservice;

import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class PushManager {
	private static final String TAG = "PushManager";
	private static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	private static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

	/**
	 * Binds and broadcasts the result (action RECEIVE, extras method="method_bind", int error_msg,
	 * byte[] content = UTF-8 JSON {"request_id", "response_params":{"appid","user_id","channel_id"}}).
	 * appid comes from the api key; user and channel ids are made once and kept in preferences.
	 * A blank api key fails with error_msg 1 and no ids.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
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
}
