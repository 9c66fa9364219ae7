/*
 * Converts dp and sp to pixels with the screen density, rounding to nearest: 11 dp at density 1.5
 * is 16.5, and adding 0.5 before truncating gives 17.
 */
package com.sollavo.crazyad.utils;

import android.content.Context;

public class DisplayUtil {

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
}
