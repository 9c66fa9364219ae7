// Part of the app-server stand-in (stubs/server/AppServer.java): the APK that AppUpdate.do points at,
// publishing a new version (stand-in only), and user feedback.
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
class More {
	static void register() {
		AppServer.calls.put(URI.create(String.valueOf(update().get("versionUrl"))).getPath(), More::apk);
		AppServer.calls.put("/stub/appUpdate", More::publish);
		AppServer.calls.put("/app/UserFeedback.do", More::feedback);
	}

	static Map<String, Object> update() {
		return (Map<String, Object>) AppServer.data.get("appUpdate");
	}

	/** GET versionUrl: the newest version's file, about 64 KB, not an installable package. */
	static Object apk(AppServer.Req r) {
		StringBuilder b = new StringBuilder();
		while (b.length() < 64 * 1024)
			b.append("CrazyAD stand-in APK, versionCode ").append(update().get("versionCode")).append('\n');
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** GET /stub/appUpdate?versionCode=N&forceUpdate=0|1: publishes version N; answers the version held. */
	static Object publish(AppServer.Req r) {
		for (String key : new String[] { "versionCode", "forceUpdate" }) {
			if (r.get(key).length() > 0)
				update().put(key, r.get(key));
		}
		return AppServer.ok("versionCode " + update().get("versionCode"));
	}

	/** UserFeedback.do a=[UserFeedback.do, member id or "", advice, contact, sessionId]: kept in "feedbacks". */
	static Object feedback(AppServer.Req r) {
		String[] a = r.signed();
		String id = a.length > 1 ? a[1] : "", advice = a.length > 2 ? a[2] : "";
		if (advice.trim().length() == 0)
			return AppServer.fail("1", "请填写您的意见或建议");
		if (id.length() > 0 && Accounts.bySession(id, a.length > 4 ? a[4] : "") == null)
			return AppServer.fail("4", "登录已失效，请重新登录");
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("memberId", id);
		f.put("advice", advice);
		f.put("contact", a.length > 3 ? a[3] : "");
		f.put("time", System.currentTimeMillis());
		AppServer.list("feedbacks").add(f);
		return AppServer.ok("反馈成功");
	}
}
