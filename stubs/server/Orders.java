// Part of the app-server stand-in (stubs/server/AppServer.java): one express order of a member (detail, finish, rate its courier) and a courier accepting an order (the courier's side, which no app here sends).
import java.util.LinkedHashMap;
import java.util.Map;

class Orders {
	static void register() {
		AppServer.calls.put("/app/express_findOrderById.do", Orders::detail);
		AppServer.calls.put("/app/express_finishOrder.do", Orders::finish);
		AppServer.calls.put("/app/express_commentExp.do", Orders::comment);
		AppServer.calls.put("/stub/acceptOrder", Orders::accept);
	}

	/** Order orderId when it belongs to member userId, else null. */
	static Map<String, Object> order(AppServer.Req r) {
		Map<String, Object> o = AppServer.find("orders", "id", r.get("orderId"));
		return o != null && r.get("userId").equals(String.valueOf(o.get("userId"))) ? o : null;
	}

	/** Moves the order from status from to status to: null, or the failure reply when it cannot. */
	static Map<String, Object> move(Map<String, Object> o, int from, int to) {
		if (o == null)
			return AppServer.fail("2", "订单不存在");
		if (AppServer.toInt(o.get("status")) != from)
			return AppServer.fail("3", "订单状态已改变，请刷新");
		o.put("status", to);
		o.put("updateTime", System.currentTimeMillis());
		return null;
	}

	/** express_findOrderById.do orderId, userId: the order as "data". */
	static Object detail(AppServer.Req r) {
		Map<String, Object> o = order(r);
		if (o == null)
			return AppServer.fail("2", "订单不存在");
		Map<String, Object> reply = AppServer.ok("");
		reply.put("data", o);
		return reply;
	}

	/** express_finishOrder.do orderId, userId: an accepted order (1) is finished (2). */
	static Object finish(AppServer.Req r) {
		Map<String, Object> failed = move(order(r), 1, 2);
		return failed != null ? failed : AppServer.ok("订单已完成");
	}

	/**
	 * express_commentExp.do orderId, userId, grade (1-5), comment: a finished order (2) is rated (3);
	 * the comment joins its courier's comments.
	 */
	static Object comment(AppServer.Req r) {
		int grade = AppServer.toInt(r.get("grade"));
		if (grade < 1 || grade > 5)
			return AppServer.fail("1", "请为快递员评分");
		Map<String, Object> o = order(r), failed = move(o, 2, 3);
		if (failed != null)
			return failed;
		long id = 0;
		for (Map<String, Object> m : AppServer.list("comments"))
			id = Math.max(id, AppServer.toInt(m.get("id")));
		Map<String, Object> member = AppServer.find("members", "id", r.get("userId"));
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("id", id + 1);
		c.put("expressId", String.valueOf(o.get("expressId")));
		c.put("userId", r.get("userId"));
		c.put("userPhone", member == null ? "" : member.get("code"));
		c.put("grade", grade);
		c.put("comment", r.get("comment"));
		c.put("createTime", o.get("updateTime"));
		AppServer.list("comments").add(c);
		return AppServer.ok("评价成功");
	}

	/**
	 * GET /stub/acceptOrder?orderId=N[&expressId=M]: a courier takes a waiting order (0 -> 1, to be
	 * paid): the courier it was reserved with, or courier M for an open call.
	 */
	static Object accept(AppServer.Req r) {
		Map<String, Object> o = AppServer.find("orders", "id", r.get("orderId"));
		String courierId = o == null || AppServer.toInt(o.get("expressId")) == 0 ? r.get("expressId") : String.valueOf(o.get("expressId"));
		Map<String, Object> c = AppServer.find("couriers", "ID", courierId);
		if (o != null && c == null)
			return AppServer.fail("2", "快递员不存在");
		Map<String, Object> failed = move(o, 0, 1);
		if (failed != null)
			return failed;
		o.put("expressId", AppServer.toInt(c.get("ID")));
		o.put("expressName", c.get("NAME"));
		return AppServer.ok("已接单");
	}
}
