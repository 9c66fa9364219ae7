// Part of the app-server stand-in (stubs/server/AppServer.java): a member's lottery wins and the receiver info sent for them.
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** data "prizes" are lotteries in the app's LotteryModel shape; "wins" are {prizeId, code (the winner), userName, address, phone}. */
class Prizes {
	static void register() {
		AppServer.calls.put("/app/AppFindWinPrizeByUser.do", Prizes::winsOf);
		AppServer.calls.put("/app/AppAddWinnerAddress.do", Prizes::addAddress);
	}

	static Map<String, Object> win(String code, String prizeId) {
		for (Map<String, Object> w : AppServer.list("wins")) {
			if (code.equals(w.get("code")) && prizeId.equals(w.get("prizeId")))
				return w;
		}
		return null;
	}

	/** AppFindWinPrizeByUser.do code: the prizes the member won, as "data", each with the receiver info kept for it. */
	static Object winsOf(AppServer.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> w : AppServer.list("wins")) {
			Map<String, Object> prize = AppServer.find("prizes", "id", String.valueOf(w.get("prizeId")));
			if (r.get("code").equals(w.get("code")) && prize != null) {
				Map<String, Object> row = new LinkedHashMap<String, Object>(prize);
				for (String k : new String[] { "userName", "address", "phone" })
					row.put(k, w.get(k));
				rows.add(row);
			}
		}
		Map<String, Object> reply = AppServer.ok("");
		reply.put("data", rows);
		return reply;
	}

	/** AppAddWinnerAddress.do code, prizeId, address, userName, phone: kept with the member's win of that prize. */
	static Object addAddress(AppServer.Req r) {
		Map<String, Object> w = win(r.get("code"), r.get("prizeId"));
		if (w == null)
			return AppServer.fail("2", "您没有中得该奖品");
		for (String k : new String[] { "userName", "address", "phone" }) {
			if (r.get(k).trim().length() == 0)
				return AppServer.fail("1", "请完善您的收货信息");
		}
		for (String k : new String[] { "userName", "address", "phone" })
			w.put(k, r.get(k).trim());
		return AppServer.ok("提交成功");
	}
}
