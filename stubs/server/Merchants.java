// Part of the app-server stand-in (stubs/server/AppServer.java): merchants, the top ones for the carousel and all of them nearest first.
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Merchants {
	static void register() {
		AppServer.calls.put("/app/firms_listTopFirms.do", Merchants::topFirms);
		AppServer.calls.put("/app/firms_listRecommFirms.do", Merchants::recommFirms);
		for (Map<String, Object> m : AppServer.list("merchants")) {
			Ads.picture(String.valueOf(m.get("picUrl")));
			for (Object pic : (List<?>) m.get("picList"))
				Ads.picture(String.valueOf(pic));
		}
	}

	/** The merchants as the app reads them (no position or top flag), page pageNo (from 1) of pageSize. */
	static Map<String, Object> page(List<Map<String, Object>> all, int pageNo, int pageSize) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = Math.max(pageNo - 1, 0) * pageSize; i < all.size() && data.size() < pageSize; i++) {
			Map<String, Object> m = new LinkedHashMap<String, Object>(all.get(i));
			m.remove("lat");
			m.remove("lng");
			m.remove("top");
			data.add(m);
		}
		Map<String, Object> reply = AppServer.ok("");
		reply.put("data", data);
		return reply;
	}

	/** firms_listTopFirms.do a=[firms_listRecommFirms.do, member id, pageNo, pageSize]: the merchants marked top. */
	static Object topFirms(AppServer.Req r) {
		String[] a = r.signed();
		List<Map<String, Object>> top = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : AppServer.list("merchants")) {
			if (Boolean.TRUE.equals(m.get("top")))
				top.add(m);
		}
		return page(top, AppServer.toInt(Ads.arg(a, 2)), AppServer.toInt(Ads.arg(a, 3)));
	}

	/** firms_listRecommFirms.do uid, sessionId, lbs ("lat,lng"), pageNo, pageSize: nearest first, with distance in metres. */
	static Object recommFirms(AppServer.Req r) {
		double[] at = Ads.latLng(r.get("lbs"));
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : AppServer.list("merchants")) {
			Map<String, Object> copy = new LinkedHashMap<String, Object>(m);
			copy.put("distance", String.valueOf(Math.round(Ads.metres(at, m.get("lat"), m.get("lng")))));
			all.add(copy);
		}
		all.sort(Comparator.comparingLong(m -> Long.parseLong((String) m.get("distance"))));
		return page(all, AppServer.toInt(r.get("pageNo")), AppServer.toInt(r.get("pageSize")));
	}
}
