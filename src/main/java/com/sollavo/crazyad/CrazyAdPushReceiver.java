/*
 * Each callback arrives from the Baidu push SDK and works only with the context it is handed; the
 * receiver keeps no state of its own.
 */
package com.sollavo.crazyad;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.sollavo.crazyad.activity.NotificationHistoryActivity;
import com.sollavo.crazyad.common.PrivateServiceNotification;
import com.sollavo.crazyad.model.BaiduPushInfo;
import com.sollavo.crazyad.model.PrivateOrderPushModel;
import com.sollavo.crazyad.utils.SharePreferenceUtil;

/**
 * Baidu push: the bind ids go to BaiduPushInfo (which reports them to the server); a message is an
 * accepted order (PrivateOrderPushModel JSON), counted as unread and shown; a clicked notification
 * opens the notification history with its title and description.
 */
public class CrazyAdPushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		// The error code is passed on together with the ids, so a failed bind is also reported to
		// BaiduPushInfo.
		BaiduPushInfo.getInstance().init(errorCode, appid, userId, channelId, requestId);
	}

	@Override
	public void onMessage(Context context, String message) {
		PrivateOrderPushModel model = PrivateOrderPushModel.getModelFromJson(message);
		// A message that does not parse as an order gives a null model and is ignored, neither
		// counted nor shown.
		if (model != null) {
			SharePreferenceUtil.plusUnreadOrdersNum(context, 1);
			new PrivateServiceNotification(context, model).show();
		}
	}

	@Override
	public void onNotificationClicked(Context context, String title, String description) {
		Intent intent = new Intent(context, NotificationHistoryActivity.class);
		// Needed because the context here is not an activity, and an activity started from such a
		// context must run in a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		context.startActivity(intent);
	}
}
