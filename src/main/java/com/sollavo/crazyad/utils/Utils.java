/*
 * Static helpers used across the app: blank-string tests, density conversions, device and manifest
 * lookups, Java serialization to Base64 text and back, and view snapshots. Lookups that can fail
 * print the stack trace and return "" or null rather than throw.
 */
package com.sollavo.crazyad.utils;

import com.sollavo.crazyad.Util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Common static helpers: strings, screen sizes, device facts and object serialization.
 */
public class Utils {

	/** True for null, "" or white space only. */
	public static boolean isBlankString(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlankString(String str) {
		return !isBlankString(str);
	}

	public static boolean hasSdcard() {
		// Only the mounted state counts; mounted read-only and every other state give false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isNetworkAvailable(Context context) {
		return MyAutoUpdate.isNetworkAvailable(context);
	}

	/** Screen width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Uses the system density, so it needs no Context. */
	public static int dipToPixel(int dip) {
		// Uses the system-wide density, not any per-context configuration.
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/** The device id, or "" when the device does not give one. */
	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			// A null id falls through to "" like a failure, so callers need only a blank check.
			if (imei != null)
				return imei;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void closeInputPanel(Context context, IBinder windowToken) {
		Util.hideInputState(context, windowToken);
	}

	/** A string value of the application's meta-data, or null. */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				Object value = ai.metaData.get(key);
				// Any meta-data type comes back through String.valueOf, e.g. an integer 5 as "5".
				return value == null ? null : String.valueOf(value);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Serializes obj and gives it as Base64 text. */
	public static String Object2String(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			// DEFAULT inserts line breaks, unlike com.sollavo.crazyad.alipay.Base64.encode;
			// String2Object decodes with the same flag.
			return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Reads back what Object2String wrote; null when the text cannot be read. */
	public static Object String2Object(String str) {
		try {
			byte[] bytes = Base64.decode(str, Base64.DEFAULT);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			// Any decode, stream or class error lands in the catch and gives null.
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A snapshot of the view, scaled by scale; null while the view has no size. */
	public static Bitmap getViewBitmap(View view, float scale) {
		// Example: a 200x100 view at scale 0.5 gives a 100x50 bitmap, and the canvas is scaled by
		// the same factor so the whole view fits.
		int width = (int) (view.getWidth() * scale);
		int height = (int) (view.getHeight() * scale);
		// A view not yet laid out has size 0, so no empty bitmap is created for it.
		if (width <= 0 || height <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(scale, scale);
		view.draw(canvas);
		return bitmap;
	}
}
