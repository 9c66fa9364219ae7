/*
 * Stateless static helpers; the only shared input is Config.FILE_SERVER, which getFullPathUrl
 * reads on every call.
 */
package com.sollavo.crazyad;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App-level static helpers: server URLs, version, keyboard, images and dates.
 */
public class Util {

	/** A server-relative path joined to Config.FILE_SERVER; a full URL is returned as it is. */
	public static String getFullPathUrl(String path) {
		if (path == null)
			return null;
		if (path.startsWith("http://") || path.startsWith("https://"))
			return path;
		String base = Config.FILE_SERVER;
		// Exactly one slash is kept at the join: a base "B/" with path "/a.png" or "a.png" gives
		// "B/a.png", and so does a base "B" with either path.
		if (base.endsWith("/") && path.startsWith("/"))
			return base + path.substring(1);
		if (!base.endsWith("/") && !path.startsWith("/"))
			return base + "/" + path;
		return base + path;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Falls back to 0 when the package cannot be looked up.
			return 0;
		}
	}

	public static boolean isSDCARDMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when one of this app's processes is in the foreground. */
	public static boolean isTopApp(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// Only a process whose name equals the package name counts, so a process named with a
			// ":suffix" never matches.
			if (info.processName.equals(context.getPackageName())
					&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				return true;
		}
		return false;
	}

	/** The bitmap scaled to w x h. */
	public static Bitmap zoomImg(Bitmap bm, int w, int h) {
		Matrix matrix = new Matrix();
		// Separate factors per axis, so the aspect ratio can change: a 200x100 bitmap scaled to
		// 100x100 uses 0.5 and 1.0.
		matrix.postScale((float) w / bm.getWidth(), (float) h / bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	public static void hideInputState(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(windowToken, 0);
	}

	public static void showInputState(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.toggleSoftInputFromWindow(windowToken, InputMethodManager.SHOW_FORCED, 0);
	}

	/** Epoch milliseconds formatted with pattern. */
	public static String getDateString(long time, String pattern) {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe; this lets the
		// method be called from any thread.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	/** A phone number with its middle four digits hidden: 138****5678. */
	public static String getSafetyPhoneNo(String phone) {
		if (phone == null || phone.length() < 11)
			return phone;
		// Everything from index 7 onward is kept, so a 12-digit "861381234567" becomes
		// "861****34567"; null or anything shorter than 11 characters is returned unchanged.
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	public static void showSubmitFaildToast(Context context) {
		Toast.makeText(context, "提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
	}
}
