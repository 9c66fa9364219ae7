/*
 * One instance per user code, created by a synchronized factory and kept in a static map;
 * updateAvatarImage overwrites that member's PNG in the app's private files.
 */
package com.sollavo.crazyad;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Each member's avatar, kept as avatar_<code>.png in the app's files dir.
 */
public class IconCache {
	/**
	 * Entries are only added, never removed, so every instance lives as long as the process.
	 */
	private static HashMap<String, IconCache> sCaches = new HashMap<String, IconCache>();

	private Context mContext;
	private String mFileName;

	private IconCache(Context context, String userCode) {
		// The application context, so that the static map never keeps an activity alive.
		mContext = context.getApplicationContext();
		mFileName = "avatar_" + userCode + ".png";
	}

	public static synchronized IconCache getInstance(Context context, String userCode) {
		IconCache cache = sCaches.get(userCode);
		if (cache == null) {
			cache = new IconCache(context, userCode);
			sCaches.put(userCode, cache);
		}
		return cache;
	}

	public void updateAvatarImage(Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// A failed write is only logged; the caller is not told.
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
