/*
 * Checks whether the whole string is exactly eleven digits starting with 1, so partial matches
 * fail.
 */
package com.sollavo.crazyad.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegUtils {

	/**
	 * 验证手机号码
	 * @param mobiles
	 * @return 验证通过返回true
	 */
	public static boolean isCellphone(String mobiles) {
		Pattern p = Pattern
				.compile("1[0-9]{10}");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
}
