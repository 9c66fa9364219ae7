// Stand-in for the Alipay payment service (its SDK and servers cannot be had here): every payment answers unpaid, unless a
// test has called answerPaid(true). A paid order's notice goes, as the service sends it, to the order's notify_url.
package com.alipay;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PayService {
	private static volatile boolean sPaid;

	/** Only a test calls this: whether the payments that follow are paid. */
	public static void answerPaid(boolean paid) {
		sPaid = paid;
	}

	/**
	 * Pays an order given as url-encoded fields, one of them notify_url. Blocks as a payment does, so it runs off the
	 * main thread. When paid, the order's other fields and trade_status=TRADE_SUCCESS are posted to notify_url first.
	 */
	public static boolean pay(String order) {
		if (!sPaid)
			return false;
		StringBuilder notice = new StringBuilder("trade_status=TRADE_SUCCESS");
		String notifyUrl = null;
		for (String field : order.split("&")) {
			if (field.startsWith("notify_url="))
				notifyUrl = URLDecoder.decode(field.substring("notify_url=".length()), StandardCharsets.UTF_8);
			else
				notice.append('&').append(field);
		}
		// The notice is posted from the device before pay returns; Alipay sends its notice to
		// notify_url from its own servers, asynchronously.
		try {
			HttpURLConnection post = (HttpURLConnection) new URL(notifyUrl).openConnection();
			post.setDoOutput(true);
			post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = post.getOutputStream();
			out.write(notice.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			post.getResponseCode();
			post.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
