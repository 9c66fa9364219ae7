// Part of the app-server stand-in (stubs/server/AppServer.java): points exchanged for balance, the member's transfers (withdrawals), recharges credited from the payment service's notice.
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Wallet {
	/** Points that make one yuan; the app shows points / 2000 as the cash they give. */
	static final int POINTS_PER_YUAN = 2000;
	static final int PAGE_SIZE = 10;

	static void register() {
		AppServer.calls.put("/app/recharge_exchange.do", Wallet::exchange);
		AppServer.calls.put("/app/WithdrawList.do", Wallet::withdrawList);
		AppServer.calls.put("/app/alipay_notify.do", Wallet::payNotice);
	}

	static String addMoney(Object money, BigDecimal amount) {
		return new BigDecimal(String.valueOf(money)).add(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** recharge_exchange.do uid, type ("1": points to balance, the only one the app sends), amount (points, a multiple of 2000). */
	static Object exchange(AppServer.Req r) {
		Map<String, Object> m = AppServer.find("members", "id", r.get("uid"));
		int points = AppServer.toInt(r.get("amount"));
		if (m == null)
			return AppServer.fail("2", "用户不存在");
		if (!r.get("type").equals("1"))
			return AppServer.fail("1", "不支持的兑换类型");
		if (points <= 0 || points % POINTS_PER_YUAN != 0)
			return AppServer.fail("1", "积分必须是2000的整数倍");
		if (points > AppServer.toInt(m.get("currentPoint")))
			return AppServer.fail("3", "积分不足");
		m.put("currentPoint", String.valueOf(AppServer.toInt(m.get("currentPoint")) - points));
		m.put("currentMoney", addMoney(m.get("currentMoney"), BigDecimal.valueOf(points / POINTS_PER_YUAN)));
		return AppServer.ok("兑换成功");
	}

	/** WithdrawList.do uid, sessionId, sign, pageNo (from 1): "withdrawList", newest first; a page past the end fails. */
	static Object withdrawList(AppServer.Req r) {
		if (Accounts.bySession(r.get("uid"), r.get("sessionId")) == null)
			return AppServer.fail("4", "登录已失效，请重新登录");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> w : AppServer.list("withdrawals")) {
			if (r.get("uid").equals(w.get("uid")))
				rows.add(w);
		}
		return AppServer.page(rows, AppServer.toInt(r.get("pageNo")), PAGE_SIZE, "withdrawList");
	}

	/**
	 * alipay_notify.do: the payment service's notice of a paid order (out_trade_no, total_fee, body = member id,
	 * trade_status). Credits the member's balance once per trade and answers "success", as the service expects.
	 */
	static Object payNotice(AppServer.Req r) {
		Map<String, Object> m = AppServer.find("members", "id", r.get("body"));
		if (m == null || !r.get("trade_status").equals("TRADE_SUCCESS"))
			return "fail";
		if (AppServer.find("recharges", "tradeNo", r.get("out_trade_no")) == null) {
			BigDecimal amount = new BigDecimal(r.get("total_fee"));
			m.put("currentMoney", addMoney(m.get("currentMoney"), amount));
			Map<String, Object> recharge = new LinkedHashMap<String, Object>();
			recharge.put("tradeNo", r.get("out_trade_no"));
			recharge.put("uid", m.get("id"));
			recharge.put("money", amount.toPlainString());
			recharge.put("time", System.currentTimeMillis());
			AppServer.list("recharges").add(recharge);
		}
		return "success";
	}
}
