// Part of the app-server stand-in (stubs/server/AppServer.java): couriers (list with filters, detail, comments) and express orders (reserve a courier, call any courier, a member's orders).
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Couriers {
	static void register() {
		AppServer.calls.put("/app/express_findExpressList.do", Couriers::findList);
		AppServer.calls.put("/app/express_detail_exp.do", Couriers::detail);
		AppServer.calls.put("/app/express_findCommentByID.do", Couriers::comments);
		AppServer.calls.put("/app/express_bookExpByUser.do", Couriers::book);
		AppServer.calls.put("/app/express_callServe.do", Couriers::callServe);
		AppServer.calls.put("/app/express_findOrderList.do", Couriers::orders);
	}

	/**
	 * express_findExpressList.do status, company, price (base price at most), weight (the weight
	 * class asked for: -1 any, else 0, 1, 2 up to the courier's "weight"), pageNo, pageSize.
	 */
	static Object findList(AppServer.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : AppServer.list("couriers")) {
			if (r.get("status").length() > 0 && !r.get("status").equals(String.valueOf(c.get("STATUS"))))
				continue;
			if (r.get("company").length() > 0 && !r.get("company").equals(c.get("COMPANY")))
				continue;
			if (r.get("price").length() > 0 && Lbs.number(c.get("BASEPRICE"), 0) > Lbs.number(r.get("price"), 0))
				continue;
			if (AppServer.toInt(r.get("weight")) > AppServer.toInt(c.get("weight")))
				continue;
			rows.add(c);
		}
		return AppServer.page(r, rows);
	}

	/** express_detail_exp.do expressId. */
	static Object detail(AppServer.Req r) {
		Map<String, Object> c = AppServer.find("couriers", "ID", r.get("expressId"));
		if (c == null)
			return AppServer.fail("2", "快递员不存在");
		Map<String, Object> reply = AppServer.ok("");
		reply.put("data", c);
		return reply;
	}

	/** express_findCommentByID.do expressId, pageNo, pageSize: newest first. */
	static Object comments(AppServer.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : AppServer.list("comments")) {
			if (r.get("expressId").equals(String.valueOf(m.get("expressId"))))
				rows.add(m);
		}
		rows.sort((a, b) -> Long.compare((long) Lbs.number(b.get("createTime"), 0), (long) Lbs.number(a.get("createTime"), 0)));
		return AppServer.page(r, rows);
	}

	/** Keeps a new order of the member, in the shape the orders list reads (status 0: waiting for a courier), and answers success. */
	static Map<String, Object> newOrder(AppServer.Req r, int type, Map<String, Object> courier) {
		long id = 0, now = System.currentTimeMillis();
		for (Map<String, Object> o : AppServer.list("orders"))
			id = Math.max(id, AppServer.toInt(o.get("id")));
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", id + 1);
		o.put("expressId", courier == null ? 0 : AppServer.toInt(courier.get("ID")));
		o.put("expressName", courier == null ? "" : courier.get("NAME"));
		for (String k : new String[] { "userId", "userName", "receiveAddr", "receivePhone", "content", "userLon", "userLat",
				"u_channel_id", "u_user_id" })
			o.put(k, r.get(k));
		o.put("status", 0);
		o.put("type", type);
		o.put("createTime", now);
		o.put("updateTime", now);
		o.put("expressLon", "");
		o.put("expressLat", "");
		o.put("payMoney", "");
		AppServer.list("orders").add(o);
		return AppServer.ok("预约成功");
	}

	/** express_bookExpByUser.do expressId, expressName, userId, userName, receivePhone, receiveAddr, userLon, userLat. */
	static Object book(AppServer.Req r) {
		if (AppServer.find("members", "id", r.get("userId")) == null)
			return AppServer.fail("4", "请先登录");
		Map<String, Object> c = AppServer.find("couriers", "ID", r.get("expressId"));
		if (c == null)
			return AppServer.fail("2", "快递员不存在");
		return newOrder(r, 0, c);
	}

	/** express_callServe.do userName, userId, receivePhone, content, receiveAddr, u_channel_id, u_user_id, userLon, userLat: an open order. */
	static Object callServe(AppServer.Req r) {
		if (AppServer.find("members", "id", r.get("userId")) == null)
			return AppServer.fail("4", "请先登录");
		if (r.get("receivePhone").trim().length() == 0 || r.get("receiveAddr").trim().length() == 0)
			return AppServer.fail("1", "请填写您的地址和联系方式");
		return newOrder(r, 1, null);
	}

	/** express_findOrderList.do userId, pageNo, pageSize: the member's orders, newest first. */
	static Object orders(AppServer.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> o : AppServer.list("orders")) {
			if (r.get("userId").equals(String.valueOf(o.get("userId"))))
				rows.add(0, o);
		}
		return AppServer.page(r, rows);
	}
}
