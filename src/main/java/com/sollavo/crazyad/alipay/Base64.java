/*
 * Wraps the platform Base64: encoding never breaks lines, and decoding with DEFAULT also accepts
 * wrapped text.
 */
package com.sollavo.crazyad.alipay;

/**
 * Base64 text for the RSA signer, without line breaks.
 */
public final class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}
}
