// Part of the app-server stand-in (stubs/server/AppServer.java): personal tailor (the list, praise, a member's new entry with its picture).
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Tailor {
	static void register() {
		AppServer.calls.put("/app/APPfindPersonalTailorList.do", Tailor::list);
		AppServer.calls.put("/app/APPpraisePersonalTailor.do", Tailor::praise);
		AppServer.calls.put("/app/APPaddPersonalTailor.do", Tailor::add);
		for (Map<String, Object> t : AppServer.list("tailors"))
			Ads.picture(String.valueOf(t.get("picUrl")));
	}

	/** APPfindPersonalTailorList.do pageNo (from 1), pageSize: "data", newest first; a page past the end is empty. */
	static Object list(AppServer.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(AppServer.list("tailors"));
		rows.sort((a, b) -> Long.compare((long) Lbs.number(b.get("createTime"), 0), (long) Lbs.number(a.get("createTime"), 0)));
		Map<String, Object> reply = AppServer.ok("");
		reply.put("data", AppServer.slice(rows, AppServer.toInt(r.get("pageNo")), Math.max(1, AppServer.toInt(r.get("pageSize")))));
		return reply;
	}

	/** APPpraisePersonalTailor.do ptId, uid, code: one praise per member and entry. */
	static Object praise(AppServer.Req r) {
		Map<String, Object> m = AppServer.find("members", "id", r.get("uid"));
		if (m == null || !r.get("code").equals(m.get("code")))
			return AppServer.fail("4", "登录已失效，请重新登录");
		Map<String, Object> t = AppServer.find("tailors", "id", r.get("ptId"));
		if (t == null)
			return AppServer.fail("1", "该私人定制不存在");
		for (Map<String, Object> p : AppServer.list("tailorPraises")) {
			if (p.get("ptId").equals(t.get("id")) && p.get("uid").equals(m.get("id")))
				return AppServer.fail("2", "您已经赞过了");
		}
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("ptId", t.get("id"));
		p.put("uid", m.get("id"));
		AppServer.list("tailorPraises").add(p);
		t.put("praiseNum", AppServer.toInt(t.get("praiseNum")) + 1);
		return AppServer.ok("评价成功");
	}

	/**
	 * APPaddPersonalTailor.do multipart uid, sessionId, code, content, price, effectTime (y-M-d), contact, file imgFile:
	 * the picture is kept and served at files/NAME, and the entry heads the list.
	 */
	static Object add(AppServer.Req r) {
		Map<String, Object> m = Accounts.bySession(r.get("uid"), r.get("sessionId"));
		if (m == null || !r.get("code").equals(m.get("code")))
			return AppServer.fail("4", "登录已失效，请重新登录");
		byte[] picture = r.files.get("imgFile");
		if (picture == null || picture.length == 0)
			return AppServer.fail("1", "没有图片");
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		for (String key : new String[] { "content", "price", "contact" }) {
			if (r.get(key).trim().length() == 0)
				return AppServer.fail("1", "请填写完整的信息");
			t.put(key, r.get(key));
		}
		try {
			LocalDate day = LocalDate.parse(r.get("effectTime"), DateTimeFormatter.ofPattern("y-M-d"));
			t.put("effectTime", day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		} catch (DateTimeParseException e) {
			return AppServer.fail("1", "有效期格式不对");
		}
		int id = 1;
		for (Map<String, Object> o : AppServer.list("tailors"))
			id = Math.max(id, AppServer.toInt(o.get("id")) + 1);
		String name = "tailor_" + id + ".jpg";
		AppServer.files.put(name, picture);
		t.put("id", String.valueOf(id));
		t.put("userId", m.get("id"));
		t.put("code", m.get("code"));
		t.put("picUrl", "files/" + name);
		t.put("status", 1);
		t.put("createTime", System.currentTimeMillis());
		t.put("praiseNum", 0);
		AppServer.list("tailors").add(t);
		return AppServer.ok("发布成功");
	}
}
