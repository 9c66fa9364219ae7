/*
 * Tells the user that an order was accepted, choosing between an in-app dialog and a status-bar
 * notification. show() builds the text from the model's firm name. It uses the dialog when
 * Util.isTopApp reports the app in front and the notification otherwise, then plays a sound in
 * both cases. Both paths lead to PrivateOrderDetailActivity with the model's order id under the
 * extra key order_id.
 */
package com.sollavo.crazyad.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.sollavo.crazyad.CrazyAdApplication;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.activity.PrivateOrderDetailActivity;
import com.sollavo.crazyad.model.PrivateOrderPushModel;

public class PrivateServiceNotification {
	private Context mContext;
	private PrivateOrderPushModel model;

	public PrivateServiceNotification(Context context,
			PrivateOrderPushModel orderPushModel) {
		mContext = context;
		model = orderPushModel;
	}

	/**
	 * show() builds this dialog on CrazyAdApplication.sTopActivity. The positive button only
	 * closes it, and the negative button starts the order detail screen.
	 */
	private void showInDialog(final Context context, String title, String msg) {
		final MyAlertDialog ad = new MyAlertDialog(context,
				R.layout.alert_dialog);
		ad.setTitle(title);
		ad.setMessage(msg);
		ad.setCancelable(true);
		ad.setPositiveButton("知道了", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.dismiss();
			}
		});
		ad.setNegativeButton("订单详情", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, PrivateOrderDetailActivity.class);
				intent.putExtra("order_id", model.getOrderId());
				context.startActivity(intent);
			}
		});
		ad.setNegativeButtonBackground(R.drawable.common_button_blue);
	}

	private void showInNotificationBar(final Context context, String title,
			String msg) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher,
				"通知", System.currentTimeMillis());
		Intent intent = new Intent(context, PrivateOrderDetailActivity.class);
		intent.putExtra("order_id", model.getOrderId());
		// The request code and the notification id are both fixed at 100 and FLAG_UPDATE_CURRENT
		// is set, so a later order replaces the earlier notification and the order id in its
		// pending intent.
		PendingIntent pIntent = PendingIntent.getActivity(context, 100, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, msg, pIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		nm.notify(100, notification);
	}

	public void show() {
		String msg;
		String firmName = model.getFirmName();
		// A firm name that is null, empty or the literal text null counts as missing and selects
		// the generic message.
		if (firmName == null || "".equals(firmName) || "null".equals(firmName)) {
			msg = "商家稍后会联系您";
		} else {
			msg = firmName + " 已接受您的订单，稍后将联系您";
		}
		if (Util.isTopApp(mContext)) {
			showInDialog(CrazyAdApplication.sTopActivity, "您的订单已被接受", msg);
		} else {
			showInNotificationBar(mContext, "您的订单已被接受", msg);
		}
		MediaPlayer mp = MediaPlayer.create(mContext, R.raw.private_services_message);
		// The player releases itself once playback completes, since no reference to it is kept.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}

}
