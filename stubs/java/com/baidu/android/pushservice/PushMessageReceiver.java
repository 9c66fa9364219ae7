// Stand-in for the Baidu Push SDK (not served as a jar that runs here): the base of the app's push receiver; turns the push stand-in's broadcasts (see PushManager) into onBind, onMessage and onNotificationClicked.
package com.baidu.android.pushservice;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	/** The bind result; the ids are null when it failed (errorCode not 0). */
	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId);

	public abstract void onMessage(Context context, String message);

	public abstract void onNotificationClicked(Context context, String title, String description);

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushManager.ACTION_RECEIVE.equals(action) && "method_bind".equals(intent.getStringExtra("method"))) {
			try {
				JSONObject content = new JSONObject(new String(intent.getByteArrayExtra("content"), Charset.forName("UTF-8")));
				JSONObject params = content.optJSONObject("response_params");
				onBind(context, intent.getIntExtra("error_msg", 0), params == null ? null : params.getString("appid"),
						params == null ? null : params.getString("user_id"),
						params == null ? null : params.getString("channel_id"), content.getString("request_id"));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		} else if (PushManager.ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra("message_string"));
		} else if (PushManager.ACTION_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra("notification_title"),
					intent.getStringExtra("notification_content"));
		}
	}
}
