// Stand-in for the app's servers (every host in stubs/hosts): HTTP on 80 and 8080, HTTPS on 443, state seeded from stubs/server/data.json.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: java stubs/server/AppServer.java stubs/server/data.json target/stub-server.p12 [pid to end with]
 * Each call is a Call registered under its path; all calls run on one thread, so state needs no locks.
 */
@SuppressWarnings("unchecked")
public class AppServer {
	/** The same key as in stubs/signer/CrazyAdSdk.c. */
	static final String KEY = "crazyad-stub-key";
	static final char[] STORE_PASS = "changeit".toCharArray();

	interface Call {
		/** A Map is sent as JSON, a String as text, a byte[] as a file, null as 404. */
		Object answer(Req r) throws Exception;
	}

	static final Map<String, Call> calls = new HashMap<String, Call>();
	static Map<String, Object> data;
	static final Map<String, byte[]> files = new HashMap<String, byte[]>();

	public static void main(String[] args) throws Exception {
		data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(args[0])),
				StandardCharsets.UTF_8));
		Accounts.register();
		Express.register();
		Couriers.register();
		Lbs.register();
		Profile.register();
		More.register();
		Ads.register();
		Merchants.register();
		Wallet.register();
		Prizes.register();
		Lottery.register();
		Exchange.register();
		Orders.register();
		Tailor.register();
		Messages.register();
		calls.put("/app/AppUpdate.do", AppServer::appUpdate);
		calls.put("/upload.do", AppServer::upload);

		ExecutorService one = Executors.newSingleThreadExecutor();
		HttpHandler handler = AppServer::handle;
		for (int port : new int[] { 80, 8080 }) {
			HttpServer http = HttpServer.create(new InetSocketAddress(port), 50);
			http.createContext("/", handler);
			http.setExecutor(one);
			http.start();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(args[1]);
		ks.load(in, STORE_PASS);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.setExecutor(one);
		https.start();
		if (args.length > 2)
			ProcessHandle.of(Long.parseLong(args[2])).ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
		System.out.println("app server stand-in up on 80, 443, 8080");
	}

	static void handle(HttpExchange ex) throws IOException {
		Object reply;
		try {
			Req r = new Req(ex);
			System.out.println(ex.getRequestMethod() + " " + r.host + r.path + " " + r.form
					+ (r.form.containsKey("a") ? " a=" + Arrays.toString(r.signedOrNull()) : ""));
			Call call = calls.get(r.path);
			if (call == null && r.path.startsWith("/files/"))
				call = AppServer::file;
			reply = call == null ? null : call.answer(r);
		} catch (BadSign e) {
			reply = fail("9", "签名校验失败");
		} catch (Exception e) {
			e.printStackTrace();
			reply = fail("500", "服务器错误: " + e);
		}
		byte[] body;
		String type = "application/json; charset=UTF-8";
		int status = 200;
		if (reply == null) {
			status = 404;
			body = Json.write(fail("404", "not found")).getBytes(StandardCharsets.UTF_8);
		} else if (reply instanceof byte[]) {
			body = (byte[]) reply;
			type = fileType(ex.getRequestURI().getPath());
		} else if (reply instanceof String) {
			body = ((String) reply).getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=UTF-8";
		} else {
			body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// "?chunked" sends the reply without its length, as some servers do
		ex.sendResponseHeaders(status, "chunked".equals(ex.getRequestURI().getQuery()) ? 0 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static class BadSign extends RuntimeException {
	}

	/** One request: form fields from the query, a url-encoded body or a multipart body. */
	static class Req {
		String host, path;
		final Map<String, String> form = new LinkedHashMap<String, String>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		final Map<String, String> fileNames = new HashMap<String, String>();

		Req(HttpExchange ex) throws IOException {
			host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			path = ex.getRequestURI().getPath();
			readForm(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (type.startsWith("multipart/") && m.find())
				readParts(new String(body, StandardCharsets.ISO_8859_1), "--" + m.group(1));
			else
				readForm(new String(body, StandardCharsets.UTF_8));
		}

		private void readForm(String s) {
			if (s == null || s.length() == 0)
				return;
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		private void readParts(String all, String delim) {
			int pos = all.indexOf(delim);
			while (pos >= 0 && !all.startsWith("--", pos + delim.length())) {
				int head = all.indexOf("\r\n\r\n", pos);
				int end = head < 0 ? -1 : all.indexOf("\r\n" + delim, head + 4);
				if (end < 0)
					break;
				String headers = all.substring(pos, head);
				byte[] content = all.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1);
				String name = attr(headers, "name"), fileName = attr(headers, "filename");
				if (fileName == null) {
					form.put(name, new String(content, StandardCharsets.UTF_8));
				} else {
					files.put(name, content);
					fileNames.put(name, fileName);
				}
				pos = end + 2;
			}
		}

		private static String attr(String headers, String key) {
			Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
			return m.find() ? m.group(1) : null;
		}

		/** The field, or "" when absent. */
		String get(String name) {
			String v = form.get(name);
			return v == null ? "" : v;
		}

		/** The params packed in field "a" by the signer; throws BadSign when the check value fails. */
		String[] signed() {
			String[] p = signedOrNull();
			if (p == null)
				throw new BadSign();
			return p;
		}

		/** "a" = hex(p0) "." hex(p1) ... "." check; see stubs/signer/CrazyAdSdk.c. */
		String[] signedOrNull() {
			String a = get("a");
			int dot = a.lastIndexOf('.') + 1;
			String text = a.substring(0, dot);
			int h = 0x811c9dc5;
			for (char c : (KEY + text).toCharArray())
				h = (h ^ (c & 0xff)) * 0x01000193;
			if (!a.substring(dot).equals(String.format("%08x", h)))
				return null;
			List<String> params = new ArrayList<String>();
			for (String hex : text.split("\\.", -1)) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i + 4 <= hex.length(); i += 4)
					b.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
				params.add(b.toString());
			}
			params.remove(params.size() - 1);
			return params.toArray(new String[0]);
		}
	}

	static Map<String, Object> ok(String message) {
		return fail("", message);
	}

	/** The envelope every call answers with; an empty code is success. */
	static Map<String, Object> fail(String code, String message) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("resultCode", code);
		result.put("message", message);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("result", result);
		return reply;
	}

	/** A list of objects from the data file, made empty when absent. */
	static List<Map<String, Object>> list(String key) {
		if (!(data.get(key) instanceof List))
			data.put(key, new ArrayList<Object>());
		return (List<Map<String, Object>>) data.get(key);
	}

	/** The first object in list key whose field equals value. */
	static Map<String, Object> find(String key, String field, String value) {
		for (Map<String, Object> m : list(key)) {
			if (String.valueOf(m.get(field)).equals(value))
				return m;
		}
		return null;
	}

	/** Page pageNo (from 1) of pageSize rows as "data"; a page past the end fails, as the lists expect. */
	static Object page(Req r, List<Map<String, Object>> rows) {
		return page(rows, AppServer.toInt(r.get("pageNo")), AppServer.toInt(r.get("pageSize")), "data");
	}

	/** Page pageNo (from 1) of size rows under key; a page past the end fails. */
	static Object page(List<Map<String, Object>> rows, int pageNo, int size, String key) {
		size = Math.max(1, size);
		int from = (Math.max(1, pageNo) - 1) * size;
		if (from >= rows.size())
			return fail("1", "没有更多数据了");
		Map<String, Object> reply = ok("");
		reply.put(key, slice(rows, pageNo, size));
		return reply;
	}

	/** Rows of page pageNo (from 1) of size rows; none past the end. */
	static List<Map<String, Object>> slice(List<Map<String, Object>> rows, int pageNo, int size) {
		int from = Math.min(rows.size(), (Math.max(1, pageNo) - 1) * size);
		return new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(from + size, rows.size())));
	}

	static int toInt(Object v) {
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** AppUpdate.do userVer, osType: data "appUpdate" {versionCode, versionUrl, forceUpdate} when newer. */
	static Object appUpdate(Req r) {
		Map<String, Object> u = (Map<String, Object>) data.get("appUpdate");
		if (u == null || toInt(u.get("versionCode")) <= toInt(r.get("userVer")))
			return fail("1", "已是最新版本");
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("forceUpdate", toInt(u.get("forceUpdate")));
		d.put("versionUrl", String.valueOf(u.get("versionUrl")));
		Map<String, Object> reply = ok("有新版本");
		reply.put("data", d);
		return reply;
	}

	/** upload.do (port 8080): keeps the file part; answers CRLF and the path it is served at. */
	static Object upload(Req r) {
		if (r.files.isEmpty())
			return fail("1", "没有文件");
		String field = r.files.keySet().iterator().next();
		String name = (files.size() + 1) + "_" + r.fileNames.get(field).replaceAll("[^\\w.-]", "_");
		files.put(name, r.files.get(field));
		return "\r\n/files/" + name;
	}

	/** GET /files/NAME: an uploaded file. */
	static Object file(Req r) {
		return files.get(r.path.substring("/files/".length()));
	}

	static String fileType(String path) {
		if (path.endsWith(".jpg"))
			return "image/jpeg";
		if (path.endsWith(".3gpp"))
			return "audio/3gpp";
		if (path.endsWith(".html"))
			return "text/html; charset=UTF-8";
		if (path.endsWith(".apk"))
			return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}
}
