// Part of the app-server stand-in (stubs/server/AppServer.java): reads and writes JSON as Map, List, String, Number, Boolean and null.
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.space();
		if (j.i != text.length())
			throw j.error();
		return v;
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	private static void write(Object v, StringBuilder b) {
		if (v instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(sep);
				write(String.valueOf(e.getKey()), b);
				b.append(':');
				write(e.getValue(), b);
				sep = ",";
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			String sep = "";
			for (Object o : (List<?>) v) {
				b.append(sep);
				write(o, b);
				sep = ",";
			}
			b.append(']');
		} else if (v instanceof String) {
			b.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else {
			b.append(v);
		}
	}

	private RuntimeException error() {
		return new IllegalArgumentException("bad JSON at " + i);
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private boolean next(char c) {
		space();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private Object value() {
		space();
		if (i >= s.length())
			throw error();
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			if (next('}'))
				return m;
			do {
				space();
				String k = string();
				if (!next(':'))
					throw error();
				m.put(k, value());
			} while (next(','));
			if (!next('}'))
				throw error();
			return m;
		}
		if (c == '[') {
			i++;
			List<Object> l = new ArrayList<Object>();
			if (next(']'))
				return l;
			do {
				l.add(value());
			} while (next(','));
			if (!next(']'))
				throw error();
			return l;
		}
		if (c == '"')
			return string();
		for (String w : new String[] { "true", "false", "null" }) {
			if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String num = s.substring(start, i);
		if (num.length() == 0)
			throw error();
		// An integer too large for a long makes Long.valueOf throw NumberFormatException, though
		// the JSON grammar sets no limit on a number's size.
		if (num.matches("-?\\d+"))
			return Long.valueOf(num);
		return Double.valueOf(num);
	}

	private String string() {
		if (i >= s.length() || s.charAt(i) != '"')
			throw error();
		StringBuilder b = new StringBuilder();
		for (i++; s.charAt(i) != '"'; i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("bfnrt".indexOf(c) >= 0) {
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
				}
			}
			b.append(c);
		}
		i++;
		return b.toString();
	}
}
