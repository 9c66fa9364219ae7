// Part of the app-server stand-in (stubs/server/AppServer.java): the member's answer history (from the answers Ads.java records) and mini ads.
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Messages {
	static final int PAGE_SIZE = 10;

	static void register() {
		AppServer.calls.put("/app/Answer_List.do", Messages::answerList);
		AppServer.calls.put("/app/message_addMessage.do", Messages::addMessage);
	}

	/** Answer_List.do uid, sessionId, sign, pageNo (from 1): "answerList", newest first; a page past the end fails. */
	static Object answerList(AppServer.Req r) {
		if (Accounts.bySession(r.get("uid"), r.get("sessionId")) == null)
			return AppServer.fail("4", "登录已失效，请重新登录");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : AppServer.list("adAnswers")) {
			if (r.get("uid").equals(a.get("memberId")))
				rows.add(0, a);
		}
		return AppServer.page(rows, AppServer.toInt(r.get("pageNo")), PAGE_SIZE, "answerList");
	}

	/**
	 * message_addMessage.do uid, sessionId, mid, mtype, content, mdn (contact), province, city, cityZone, lbs ("lat,lng"):
	 * kept in "messages" awaiting review; a mini ad needs the position it is shown around.
	 */
	static Object addMessage(AppServer.Req r) {
		if (Accounts.bySession(r.get("uid"), r.get("sessionId")) == null)
			return AppServer.fail("4", "登录已失效，请重新登录");
		if (r.get("content").trim().length() == 0 || r.get("mdn").trim().length() == 0)
			return AppServer.fail("1", "请填写广告内容和联系方式");
		if (Ads.latLng(r.get("lbs")) == null)
			return AppServer.fail("3", "无法获取您的位置，请打开定位后再试");
		Map<String, Object> m = new LinkedHashMap<String, Object>(r.form);
		m.remove("sessionId");
		m.put("status", 0);
		m.put("time", System.currentTimeMillis());
		AppServer.list("messages").add(m);
		return AppServer.ok("提交成功，等待审核");
	}
}
