// Stand-in for the Baidu social share SDK (not served as a jar that runs here): client ids from the app's "api_key" meta-data (a Baidu client id is the app's API key), else a fixed local id.
package com.baidu.cloudsdk.social.oauth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.baidu.cloudsdk.social.core.MediaType;

public class SocialConfig {
	private static final String LOCAL_CLIENT_ID = "local-share-client";
	private static SocialConfig sInstance;
	private final Context mContext;

	private SocialConfig(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized SocialConfig getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SocialConfig(context);
		}
		return sInstance;
	}

	public String getClientId(MediaType mediaType) {
		try {
			ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("api_key") != null) {
				return String.valueOf(info.metaData.get("api_key"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return LOCAL_CLIENT_ID;
	}

	/** No single-sign-on apps are set up here. */
	public MediaType[] getSsoMediaTypes() {
		return new MediaType[0];
	}
}
