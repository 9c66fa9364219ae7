// Part of the app-server stand-in (stubs/server/AppServer.java): the express query site the query tab
// loads (m.kuaidi100.com/index_all.html), answering from data "expressTracks".
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
class Express {
	static void register() {
		AppServer.calls.put("/index_all.html", Express::page);
		AppServer.calls.put("/result.html", Express::result);
	}

	static byte[] html(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	static String escape(Object s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** GET /index_all.html: the query form, one option per company in the data. */
	static Object page(AppServer.Req r) {
		Set<String> companies = new LinkedHashSet<String>();
		for (Map<String, Object> t : AppServer.list("expressTracks"))
			companies.add(String.valueOf(t.get("company")));
		StringBuilder options = new StringBuilder();
		for (String c : companies)
			options.append("<option value=\"").append(escape(c)).append("\">").append(escape(c)).append("</option>");
		return html("快递查询", "<form action=\"/result.html\" method=\"get\"><select name=\"type\">" + options
				+ "</select><input name=\"postid\" placeholder=\"请输入快递单号\"><button type=\"submit\">查询</button></form>");
	}

	/** GET /result.html type (company), postid (number): the track of that parcel, newest entry first. */
	static Object result(AppServer.Req r) {
		Map<String, Object> found = null;
		for (Map<String, Object> t : AppServer.list("expressTracks")) {
			if (r.get("type").equals(t.get("company")) && r.get("postid").trim().equals(t.get("mailNo")))
				found = t;
		}
		if (found == null)
			return html("查询结果", "<p>没有查到 " + escape(r.get("type")) + " 单号 " + escape(r.get("postid"))
					+ " 的物流信息，请核对快递公司和单号。</p><a href=\"/index_all.html\">重新查询</a>");
		StringBuilder rows = new StringBuilder();
		for (Map<String, Object> e : (List<Map<String, Object>>) found.get("data"))
			rows.append("<li>").append(escape(e.get("time"))).append(" ").append(escape(e.get("context"))).append("</li>");
		return html("查询结果", "<h3>" + escape(found.get("company")) + " " + escape(found.get("mailNo")) + "</h3><p>状态："
				+ escape(found.get("state")) + "</p><ul>" + rows + "</ul><a href=\"/index_all.html\">重新查询</a>");
	}
}
