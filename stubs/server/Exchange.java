// Part of the app-server stand-in (stubs/server/AppServer.java): goods to exchange (list, exchange, a member's exchanges).
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Exchange {
	static void register() {
		AppServer.calls.put("/app/exchange_list.do", Exchange::goods);
		AppServer.calls.put("/app/exchange_done.do", Exchange::done);
		AppServer.calls.put("/app/exchange_userExchanges.do", Exchange::history);
	}

	/** exchange_list.do uid, pageNo, pageSize: the goods on offer (status 1). */
	static Object goods(AppServer.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : AppServer.list("exchangeGoods")) {
			if (AppServer.toInt(g.get("status")) == 1)
				rows.add(g);
		}
		return AppServer.page(r, rows);
	}

	/**
	 * exchange_done.do uid, exchangeId, uname, uphone, uAddress: one of the goods in stock, paid by
	 * the member (type 1 cash, else points); kept in "exchanges".
	 */
	static Object done(AppServer.Req r) {
		Map<String, Object> member = AppServer.find("members", "id", r.get("uid"));
		if (member == null)
			return AppServer.fail("4", "请先登录");
		if (r.get("uname").trim().isEmpty() || r.get("uphone").trim().isEmpty() || r.get("uAddress").trim().isEmpty())
			return AppServer.fail("1", "请完善您的收货信息");
		Map<String, Object> goods = AppServer.find("exchangeGoods", "id", r.get("exchangeId"));
		if (goods == null || AppServer.toInt(goods.get("status")) != 1)
			return AppServer.fail("2", "没有这件商品");
		if (AppServer.toInt(goods.get("amount")) <= 0)
			return AppServer.fail("3", "来晚了，已经兑换完了");
		Map<String, Object> failed = Lottery.charge(member, AppServer.toInt(goods.get("type")) == 1, goods.get("price"));
		if (failed != null)
			return failed;
		goods.put("amount", AppServer.toInt(goods.get("amount")) - 1);
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("exchangeId", String.valueOf(goods.get("id")));
		e.put("fid", String.valueOf(goods.get("fid")));
		e.put("title", goods.get("title"));
		e.put("uid", member.get("id"));
		e.put("name", r.get("uname"));
		e.put("phone", r.get("uphone"));
		e.put("address", r.get("uAddress"));
		e.put("createTime", now);
		e.put("updateTime", now);
		AppServer.list("exchanges").add(e);
		return AppServer.ok("兑换成功");
	}

	/** exchange_userExchanges.do uid, pageNo, pageSize: the member's exchanges, newest first; none fails. */
	static Object history(AppServer.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> e : AppServer.list("exchanges")) {
			if (String.valueOf(e.get("uid")).equals(r.get("uid")))
				rows.add(0, e);
		}
		return AppServer.page(r, rows);
	}
}
