// Part of the app-server stand-in (stubs/server/AppServer.java): lottery prizes (list, play, winners) and charging a member.
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Lottery {
	static void register() {
		AppServer.calls.put("/app/AppAgentPrizeList.do", Lottery::prizes);
		AppServer.calls.put("/app/AppUserPlayPrize.do", Lottery::play);
		AppServer.calls.put("/app/AppWinUserList.do", Lottery::winners);
	}

	/**
	 * Takes price from the member's cash (currentMoney) or points (currentPoint); answers null,
	 * or the failure when the balance is short.
	 */
	static Map<String, Object> charge(Map<String, Object> member, boolean cash, Object price) {
		String key = cash ? "currentMoney" : "currentPoint";
		BigDecimal left = new BigDecimal(String.valueOf(Lbs.number(member.get(key), 0)))
				.subtract(new BigDecimal(String.valueOf(price)));
		if (left.signum() < 0)
			return AppServer.fail("5", cash ? "账户余额不足" : "积分不足");
		member.put(key, left.setScale(cash ? 2 : 0, RoundingMode.HALF_UP).toPlainString());
		return null;
	}

	/** AppAgentPrizeList.do code, pageNo, pageSize: the prizes, each with how often this member played it. */
	static Object prizes(AppServer.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : AppServer.list("prizes")) {
			int plays = 0;
			for (Map<String, Object> play : AppServer.list("prizePlays")) {
				if (play.get("prizeId").equals(p.get("id")) && play.get("code").equals(r.get("code")))
					plays++;
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>(p);
			row.put("logUserPlayNum", plays);
			rows.add(row);
		}
		return AppServer.page(r, rows);
	}

	/** AppUserPlayPrize.do code, prizeId, uid: an open prize, paid by the member; the play is kept in "prizePlays". */
	static Object play(AppServer.Req r) {
		Map<String, Object> member = AppServer.find("members", "id", r.get("uid"));
		if (member == null || !r.get("code").equals(member.get("code")))
			return AppServer.fail("4", "请先登录");
		Map<String, Object> prize = AppServer.find("prizes", "id", r.get("prizeId"));
		if (prize == null)
			return AppServer.fail("2", "没有这个奖品");
		if (AppServer.toInt(prize.get("status")) != 1)
			return AppServer.fail("3", "本次抽奖已结束");
		Map<String, Object> failed = charge(member, AppServer.toInt(prize.get("type")) == 0, prize.get("price"));
		if (failed != null)
			return failed;
		prize.put("playerNum", AppServer.toInt(prize.get("playerNum")) + 1);
		Map<String, Object> play = new LinkedHashMap<String, Object>();
		play.put("prizeId", prize.get("id"));
		play.put("code", member.get("code"));
		play.put("uid", member.get("id"));
		play.put("time", System.currentTimeMillis());
		AppServer.list("prizePlays").add(play);
		return AppServer.ok("感谢您的参与");
	}

	/** AppWinUserList.do prizeId: its winners from "wins" (empty until drawn). */
	static Object winners(AppServer.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> w : AppServer.list("wins")) {
			if (r.get("prizeId").equals(w.get("prizeId")))
				rows.add(w);
		}
		Map<String, Object> reply = AppServer.ok("");
		reply.put("data", rows);
		return reply;
	}
}
