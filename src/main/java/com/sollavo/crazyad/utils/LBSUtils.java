/*
 * Gives the device's last known position as a "latitude,longitude" string, picking the provider by
 * fine accuracy and low power criteria.
 */
package com.sollavo.crazyad.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import java.math.BigDecimal;

public class LBSUtils {
	/**
	 * Taken from the first Context passed to getBestProvider and reused on later calls.
	 */
	private static LocationManager mLocationManager;

	public static String getBestProvider(Context ctx) {
		Criteria crta = new Criteria();
		crta.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
		crta.setAltitudeRequired(false);// 无需高度信息
		crta.setBearingRequired(false);// 无需方向信息
		crta.setCostAllowed(true);// 允许产生费用
		crta.setPowerRequirement(Criteria.POWER_LOW);// 设置电流要求
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);
		}
		// enabledOnly is false, so a provider that is currently disabled may still be chosen.
		return mLocationManager.getBestProvider(crta, false);
	}

	public static Location getLocation(Context ctx) {
		LocationManager lm;
		lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		String bestProvider = getBestProvider(ctx);
		Location location = null;
		// Any exception, such as a SecurityException when location permission is missing, leaves
		// location null.
		try {
			location = lm.getLastKnownLocation(bestProvider);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return location;
	}

	public static String getUserLbs(Context ctx) {
		String lbs = "";
		Location location = getLocation(ctx);
		if (location != null) {
			BigDecimal bd1 = new BigDecimal(location.getLatitude());
			// Both coordinates are rounded half-up to six decimals, so 39.9042117 becomes
			// 39.904212.
			bd1 = bd1.setScale(6, BigDecimal.ROUND_HALF_UP);
			BigDecimal bd2 = new BigDecimal(location.getLongitude());
			bd2 = bd2.setScale(6, BigDecimal.ROUND_HALF_UP);
			lbs = bd1.toString() + "," + bd2.toString();
		}
		// Empty when no last known location is available.
		return lbs;
	}

}
