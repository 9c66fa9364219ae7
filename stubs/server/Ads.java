// Part of the app-server stand-in (stubs/server/AppServer.java): classic ads (list, answer and reward) and the plain pictures the app loads.
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class Ads {
	static void register() {
		AppServer.calls.put("/app/AD_List.do", Ads::adList);
		AppServer.calls.put("/app/AdAnswer.do", Ads::adAnswer);
		for (Map<String, Object> ad : AppServer.list("ads"))
			picture(String.valueOf(ad.get("pic")));
	}

	static String arg(String[] a, int i) {
		return a.length > i ? a[i] : "";
	}

	/** Serves a plain picture, one colour per name, at the path of url (absolute, or relative to the file server). */
	static void picture(String url) {
		String path = url.startsWith("http") ? URI.create(url).getPath() : "/" + url;
		AppServer.calls.put(path, r -> {
			BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
			Color colour = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
			for (int y = 0; y < 160; y++)
				for (int x = 0; x < 240; x++)
					image.setRGB(x, y, colour.getRGB());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		});
	}

	/** "lat,lng" as numbers; null when it is not a position. */
	static double[] latLng(String lbs) {
		String[] p = lbs.split(",");
		try {
			return p.length == 2 ? new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Metres from a position to lat, lng (equirectangular; fine at city scale); 0 without a position. */
	static double metres(double[] from, Object lat, Object lng) {
		if (from == null)
			return 0;
		double la = Double.parseDouble(String.valueOf(lat)), lo = Double.parseDouble(String.valueOf(lng));
		double x = Math.toRadians(lo - from[1]) * Math.cos(Math.toRadians((la + from[0]) / 2));
		return Math.hypot(x, Math.toRadians(la - from[0])) * 6371000;
	}

	static boolean answered(Object memberId, Object adId) {
		for (Map<String, Object> m : AppServer.list("adAnswers")) {
			if (m.get("memberId").equals(memberId) && m.get("adId").equals(adId))
				return true;
		}
		return false;
	}

	/** AD_List.do a=[AdView.do, member id or "", "lat,lng", sessionId]: every ad, nearest first, with isAnswerCorrect. */
	static Object adList(AppServer.Req r) {
		String[] a = r.signed();
		String id = arg(a, 1);
		if (id.length() > 0 && Accounts.bySession(id, arg(a, 3)) == null)
			return AppServer.fail("4", "登录已失效，请重新登录");
		double[] at = latLng(arg(a, 2));
		List<Map<String, Object>> ads = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> ad : AppServer.list("ads")) {
			Map<String, Object> m = new LinkedHashMap<String, Object>(ad);
			m.remove("rightAnswer");
			m.put("isAnswerCorrect", answered(id, ad.get("adId")) ? 1 : 0);
			ads.add(m);
		}
		ads.sort(Comparator.comparingDouble(m -> metres(at, m.get("locationX"), m.get("locationY"))));
		Map<String, Object> reply = AppServer.ok("");
		reply.put("adInfo", ads);
		return reply;
	}

	/**
	 * AdAnswer.do a=[AdAnswer.do, member id, adId, answer, "lat,lng", sessionId]. The answer must be the ad's
	 * rightAnswer (a link ad's is its answer); the price goes to currentPoint (rewardsType 1) or currentMoney.
	 */
	static Object adAnswer(AppServer.Req r) {
		String[] a = r.signed();
		Map<String, Object> m = Accounts.bySession(arg(a, 1), arg(a, 5));
		if (m == null)
			return AppServer.fail("4", "登录已失效，请重新登录");
		Map<String, Object> ad = AppServer.find("ads", "adId", arg(a, 2));
		if (ad == null)
			return AppServer.fail("1", "广告不存在");
		if (answered(m.get("id"), ad.get("adId")))
			return AppServer.fail("2", "您已参与过该广告本时段的活动");
		int answers = AppServer.toInt(ad.get("totalAnswers"));
		if (answers >= AppServer.toInt(ad.get("totalPublish")))
			return AppServer.fail("3", "来晚了，已经被抢完啦");
		Object right = ad.containsKey("rightAnswer") ? ad.get("rightAnswer") : ad.get("answer");
		if (!arg(a, 3).equals(right))
			return AppServer.fail("5", "回答错误，再想想吧");
		boolean points = AppServer.toInt(ad.get("rewardsType")) == 1;
		String key = points ? "currentPoint" : "currentMoney";
		BigDecimal sum = new BigDecimal(String.valueOf(m.get(key))).add(new BigDecimal(String.valueOf(ad.get("price"))));
		m.put(key, sum.setScale(points ? 0 : 2, RoundingMode.HALF_UP).toPlainString());
		ad.put("totalAnswers", answers + 1);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("memberId", m.get("id"));
		answer.put("adId", ad.get("adId"));
		answer.put("adTitle", ad.get("title"));
		answer.put("price", ad.get("price"));
		answer.put("rewardsType", ad.get("rewardsType"));
		answer.put("clickTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		AppServer.list("adAnswers").add(answer);
		return AppServer.ok("回答正确");
	}
}
