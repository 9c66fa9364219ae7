// Part of the app-server stand-in (stubs/server/AppServer.java): the Baidu LBS cloud calls on api.map.baidu.com (nearby search, POI list, update and create), over the geotables in data "geodata" (by geotable id).
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
class Lbs {
	static final double EARTH_RADIUS = 6371008.8;

	/**
	 * These four paths answer without reading the ak key that Baidu's LBS cloud requires on every
	 * call, so a request with no key or a wrong key still gets status 0 here, where Baidu answers
	 * with an error status.
	 */
	static void register() {
		AppServer.calls.put("/geosearch/v3/nearby", Lbs::nearby);
		AppServer.calls.put("/geodata/v3/poi/list", Lbs::list);
		AppServer.calls.put("/geodata/v3/poi/update", Lbs::update);
		AppServer.calls.put("/geodata/v3/poi/create", Lbs::create);
	}

	/** The POIs of a geotable, or null when there is no such geotable. */
	static List<Map<String, Object>> table(String geotableId) {
		Object geodata = AppServer.data.get("geodata");
		Object table = geodata instanceof Map ? ((Map<String, Object>) geodata).get(geotableId) : null;
		return table instanceof List ? (List<Map<String, Object>>) table : null;
	}

	/** Baidu's reply: a status number, 0 for success. */
	static Map<String, Object> status(int status, String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", status);
		reply.put("message", message);
		return reply;
	}

	static Map<String, Object> noTable() {
		return status(3003, "无效的geotable_id或id");
	}

	/** Metres between two points (haversine on the mean earth radius). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	static double number(Object v, double fallback) {
		try {
			return Double.parseDouble(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * geosearch/v3/nearby geotable_id, location "lng,lat", radius (m, default 1000), sortby
	 * "distance:1" or "distance:-1", page_index (from 0), page_size (default 10): the POIs within
	 * the radius, each with its distance in whole metres.
	 */
	static Object nearby(AppServer.Req r) {
		List<Map<String, Object>> table = table(r.get("geotable_id"));
		if (table == null)
			return noTable();
		String[] at = r.get("location").split(",");
		if (at.length != 2)
			return status(2, "参数错误：location");
		double lng = number(at[0], Double.NaN), lat = number(at[1], Double.NaN);
		double radius = number(r.get("radius"), 1000);
		final int order = r.get("sortby").equals("distance:-1") ? -1 : 1;
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> poi : table) {
			List<Object> location = (List<Object>) poi.get("location");
			long d = Math.round(distance(lat, lng, number(location.get(1), 0), number(location.get(0), 0)));
			if (d <= radius) {
				Map<String, Object> content = new LinkedHashMap<String, Object>(poi);
				content.put("uid", poi.get("id"));
				content.put("geotable_id", r.get("geotable_id"));
				content.put("coord_type", 3);
				content.put("distance", d);
				found.add(content);
			}
		}
		found.sort((a, b) -> order * Long.compare((Long) a.get("distance"), (Long) b.get("distance")));
		int size = (int) number(r.get("page_size"), 10), from = (int) number(r.get("page_index"), 0) * size;
		List<Map<String, Object>> page = found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()));
		Map<String, Object> reply = status(0, "成功");
		reply.put("total", found.size());
		reply.put("size", page.size());
		reply.put("contents", new ArrayList<Map<String, Object>>(page));
		return reply;
	}

	/** geodata/v3/poi/list geotable_id, user_id (optional, the indexed column): the POIs as "pois". */
	static Object list(AppServer.Req r) {
		List<Map<String, Object>> table = table(r.get("geotable_id"));
		if (table == null)
			return noTable();
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> poi : table) {
			if (r.get("user_id").length() == 0 || r.get("user_id").equals(String.valueOf(poi.get("user_id")))) {
				Map<String, Object> p = new LinkedHashMap<String, Object>(poi);
				p.put("geotable_id", r.get("geotable_id"));
				p.put("coord_type", 3);
				found.add(p);
			}
		}
		Map<String, Object> reply = status(0, "成功");
		reply.put("size", found.size());
		reply.put("pois", found);
		return reply;
	}

	/** Sets title, address and location from the request. */
	static void fill(Map<String, Object> poi, AppServer.Req r) {
		poi.put("title", r.get("title"));
		poi.put("address", r.get("address"));
		poi.put("location", new ArrayList<Object>(Arrays.asList(number(r.get("longitude"), 0), number(r.get("latitude"), 0))));
	}

	/** geodata/v3/poi/update geotable_id, user_id, title, address, latitude, longitude: 3003 when no POI has the user_id. */
	static Object update(AppServer.Req r) {
		List<Map<String, Object>> table = table(r.get("geotable_id"));
		Map<String, Object> poi = null;
		for (int i = 0; table != null && i < table.size() && poi == null; i++) {
			if (r.get("user_id").length() > 0 && r.get("user_id").equals(String.valueOf(table.get(i).get("user_id"))))
				poi = table.get(i);
		}
		if (poi == null)
			return noTable();
		fill(poi, r);
		Map<String, Object> reply = status(0, "成功");
		reply.put("id", poi.get("id"));
		return reply;
	}

	/** geodata/v3/poi/create geotable_id, user_id (unique), title, address, latitude, longitude. */
	static Object create(AppServer.Req r) {
		List<Map<String, Object>> table = table(r.get("geotable_id"));
		if (table == null)
			return noTable();
		long id = 1000;
		for (Map<String, Object> poi : table) {
			if (String.valueOf(poi.get("user_id")).equals(r.get("user_id")))
				return status(3002, "user_id已存在");
			id = Math.max(id, (long) number(poi.get("id"), 0));
		}
		Map<String, Object> poi = new LinkedHashMap<String, Object>();
		poi.put("id", id + 1);
		poi.put("user_id", r.get("user_id"));
		fill(poi, r);
		table.add(poi);
		Map<String, Object> reply = status(0, "成功");
		reply.put("id", id + 1);
		return reply;
	}
}
