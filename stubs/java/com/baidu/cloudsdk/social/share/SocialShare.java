// Stand-in for the Baidu social share SDK (not served as a jar that runs here): shows no panel; it records the content and reports completion on the main looper.
package com.baidu.cloudsdk.social.share;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.cloudsdk.IBaiduListener;

public class SocialShare {
	/** The content of the last show() call, for tests. */
	public static volatile ShareContent sLastShareContent;

	private final String mClientId;

	public enum UIWidgetStyle {
		DEFAULT
	}

	private SocialShare(String clientId) {
		mClientId = clientId;
	}

	public static SocialShare getInstance(Context context, String clientId) {
		return new SocialShare(clientId);
	}

	/** Completes with {"client_id","title","content","link"} echoing the share. */
	public void show(View anchor, final ShareContent content, UIWidgetStyle style,
			final IBaiduListener listener) {
		sLastShareContent = content;
		// Only onComplete(JSONObject) is ever called here, never onCancel or onError, unlike the
		// SDK, whose panel lets the user cancel or fail.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				JSONObject result = new JSONObject();
				try {
					result.put("client_id", mClientId);
					result.put("title", content.getTitle());
					result.put("content", content.getContent());
					result.put("link", content.getLinkUrl());
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				listener.onComplete(result);
			}
		});
	}
}
