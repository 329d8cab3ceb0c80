/*
 * JSON object backed by a HashMap, parsed from text through JSONTokener and serialized by the
 * static write, which JSONArray also uses. get is overridden, so the typed readers and search pass
 * through valueResolver, which replaces a nested object that carries a "$var" key. getInt,
 * getLong, getDouble and getBoolean throw JSONException on a missing or mistyped value, while the
 * opt and search readers return null or a default. Numbers and booleans are converted loosely, so
 * numeric strings and "true"/"false" text are accepted.
 */
package org.jsonmap;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JSON object that is a HashMap. Values are JSONObject, JSONArray, String, Integer, Long, Double,
 * Boolean, null, or any Java object a caller puts. A stored JSONObject holding "$var" is read
 * through valueResolver.
 */
public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Splits a segment such as "b[2]" into key "b" and index 2; for "a[1][2]" the key is "a[1]",
	 * and only the last index is used.
	 */
	private static final Pattern INDEXED_KEY = Pattern.compile("(.*?)\\[(\\d+)\\]");

	/**
	 * Static, so it is shared by every instance; while it is null, stored values are returned
	 * unchanged.
	 */
	public static ValueResolver valueResolver;

	public JSONObject() {
	}

	public JSONObject(String json) {
		this(parseObject(json));
	}

	public JSONObject(byte[] utf8Json) {
		this(new String(utf8Json, Charset.forName("UTF-8")));
	}

	public JSONObject(Map<String, ?> source) {
		super(source);
	}

	/**
	 * Takes alternating keys and values, such as ("a", 1, "b", 2); each key goes through
	 * String.valueOf, so a null key becomes "null".
	 */
	public JSONObject(Object... keyValues) {
		if (keyValues.length % 2 != 0) {
			throw new JSONException("Odd number of key/value arguments");
		}
		for (int i = 0; i < keyValues.length; i += 2) {
			put(String.valueOf(keyValues[i]), keyValues[i + 1]);
		}
	}

	private static JSONObject parseObject(String json) {
		Object value = new JSONTokener(json).nextOnlyValue();
		if (!(value instanceof JSONObject)) {
			throw new JSONException("JSON text is not an object");
		}
		return (JSONObject) value;
	}

	@Override
	public Object get(Object key) {
		Object value = super.get(key);
		// Only a stored JSONObject that contains "$var" is resolved. HashMap methods that do not
		// call get, such as the entrySet used by write, still see the stored object.
		if (valueResolver != null && value instanceof JSONObject && ((JSONObject) value).containsKey("$var")) {
			return valueResolver.resolve((JSONObject) value);
		}
		return value;
	}

	public Object opt(String key) {
		return get(key);
	}

	public boolean has(String key) {
		return containsKey(key);
	}

	/**
	 * The first value is stored as is, a second value turns the entry into an array of both, and
	 * later values are appended, so 1, 2, 3 give [1,2,3]. An entry that already holds an array
	 * just receives the value.
	 */
	public void accumulate(String key, Object value) {
		if (!containsKey(key)) {
			put(key, value);
			return;
		}
		// Reads with super.get so that a "$var" object is kept rather than resolved.
		Object current = super.get(key);
		if (current instanceof JSONArray) {
			((JSONArray) current).add(value);
		} else {
			JSONArray array = new JSONArray();
			array.add(current);
			array.add(value);
			put(key, array);
		}
	}

	/**
	 * Same as optString, so a missing key gives null rather than throwing.
	 */
	public String getString(String key) {
		return optString(key);
	}

	/**
	 * Throws on a missing or non-numeric value; the string "12.9" gives 12.
	 */
	public int getInt(String key) {
		return toNumber(key, get(key)).intValue();
	}

	public long getLong(String key) {
		return toNumber(key, get(key)).longValue();
	}

	public double getDouble(String key) {
		return toNumber(key, get(key)).doubleValue();
	}

	public boolean getBoolean(String key) {
		Boolean b = toBoolean(get(key));
		if (b == null) {
			throw new JSONException("JSONObject[" + key + "] is not a boolean");
		}
		return b;
	}

	/**
	 * A missing or null value gives null; only a value of another type throws.
	 */
	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (value != null && !(value instanceof JSONObject)) {
			throw new JSONException("JSONObject[" + key + "] is not a JSONObject");
		}
		return (JSONObject) value;
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (value != null && !(value instanceof JSONArray)) {
			throw new JSONException("JSONObject[" + key + "] is not a JSONArray");
		}
		return (JSONArray) value;
	}

	public String optString(String key) {
		Object value = get(key);
		// Any value is turned into text with toString, so 5 gives "5" and a nested object gives
		// its JSON text.
		return value == null ? null : value.toString();
	}

	public String optString(String key, String defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	public boolean optBoolean(String key) {
		return optBoolean(key, false);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		Boolean b = toBoolean(get(key));
		return b == null ? defaultValue : b;
	}

	public int optInt(String key) {
		return optInt(key, 0);
	}

	public int optInt(String key, int defaultValue) {
		Number n = toNumberOrNull(get(key));
		return n == null ? defaultValue : n.intValue();
	}

	public long optLong(String key, long defaultValue) {
		Number n = toNumberOrNull(get(key));
		return n == null ? defaultValue : n.longValue();
	}

	public double optDouble(String key, double defaultValue) {
		Number n = toNumberOrNull(get(key));
		return n == null ? defaultValue : n.doubleValue();
	}

	public JSONObject optJSONObject(String key) {
		Object value = get(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray optJSONArray(String key) {
		Object value = get(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	/**
	 * Follows a path such as "a.b[2].c" through nested maps and lists. Returns null when any step
	 * is missing or of the wrong kind.
	 */
	public Object search(String path) {
		// Walks one dot-separated segment at a time: it looks up the key in the current map, then
		// applies the optional index to the list found there. For example, "a.b[2].c" reads a,
		// then b, then element 2 of b, then c of that element.
		Object current = this;
		for (String key : path.split("\\.")) {
			int index = -1;
			Matcher matcher = INDEXED_KEY.matcher(key);
			if (matcher.matches()) {
				key = matcher.group(1);
				index = Integer.parseInt(matcher.group(2));
			}
			// A scalar or list reached before the last segment ends the search with null.
			if (!(current instanceof Map)) {
				return null;
			}
			current = ((Map<?, ?>) current).get(key);
			if (index >= 0) {
				if (!(current instanceof List) || index >= ((List<?>) current).size()) {
					return null;
				}
				current = ((List<?>) current).get(index);
			}
		}
		return current;
	}

	/**
	 * Returns defaultValue when the path is missing or holds another type. A number is converted
	 * to the number type of defaultValue.
	 */
	@SuppressWarnings("unchecked")
	public <T> T search(String path, T defaultValue) {
		Object value = search(path);
		if (value == null) {
			return defaultValue;
		}
		// The runtime class of defaultValue serves as the type check, and a null default accepts
		// any value.
		if (defaultValue == null || defaultValue.getClass().isInstance(value)) {
			return (T) value;
		}
		// Only numbers are converted. A stored 2.5 with default 0 gives 2, but a stored "5" with
		// default 0 gives the default, unlike searchInt.
		if (value instanceof Number) {
			Number n = (Number) value;
			if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf(n.intValue());
			} else if (defaultValue instanceof Long) {
				return (T) Long.valueOf(n.longValue());
			} else if (defaultValue instanceof Double) {
				return (T) Double.valueOf(n.doubleValue());
			}
		}
		return defaultValue;
	}

	public String searchString(String path) {
		Object value = search(path);
		return value == null ? null : value.toString();
	}

	public Integer searchInt(String path) {
		// Accepts numeric strings, unlike search with an Integer default.
		Number n = toNumberOrNull(search(path));
		return n == null ? null : n.intValue();
	}

	public Boolean searchBoolean(String path) {
		return toBoolean(search(path));
	}

	public JSONArray searchJSONArray(String path) {
		Object value = search(path);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public JSONObject searchJSONObject(String path) {
		Object value = search(path);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, this, 0, 0);
		return sb.toString();
	}

	public String toString(int indent) {
		StringBuilder sb = new StringBuilder();
		write(sb, this, indent, 0);
		return sb.toString();
	}

	static Number toNumber(Object key, Object value) {
		Number n = toNumberOrNull(value);
		if (n == null) {
			throw new JSONException("JSON[" + key + "] is not a number");
		}
		return n;
	}

	static Number toNumberOrNull(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof String) {
			try {
				// Every numeric string becomes a Double, so "42" yields 42.0, and intValue
				// truncates.
				return Double.valueOf((String) value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	static Boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// String.valueOf turns null into "null", which matches neither word, so null yields null;
		// case is ignored.
		if ("true".equalsIgnoreCase(String.valueOf(value))) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(String.valueOf(value))) {
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * Writes null, numbers and booleans bare, maps as objects, any collection as an array, and any
	 * other object as its quoted toString. With indent 0 everything stays on one line. With indent
	 * greater than 0, each member goes on its own line, indented by indent times its depth.
	 * Members appear in the map's iteration order.
	 */
	static void write(StringBuilder sb, Object value, int indent, int level) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			// Empty containers are written without line breaks, even when indenting.
			if (map.isEmpty()) {
				sb.append("{}");
				return;
			}
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				newline(sb, indent, level + 1);
				quote(sb, String.valueOf(entry.getKey()));
				sb.append(indent > 0 ? ": " : ":");
				write(sb, entry.getValue(), indent, level + 1);
			}
			newline(sb, indent, level);
			sb.append('}');
		} else if (value instanceof Collection) {
			Collection<?> list = (Collection<?>) value;
			if (list.isEmpty()) {
				sb.append("[]");
				return;
			}
			sb.append('[');
			boolean first = true;
			for (Object item : list) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				newline(sb, indent, level + 1);
				write(sb, item, indent, level + 1);
			}
			newline(sb, indent, level);
			sb.append(']');
		} else {
			quote(sb, value.toString());
		}
	}

	private static void newline(StringBuilder sb, int indent, int level) {
		if (indent > 0) {
			sb.append('\n');
			for (int i = 0; i < indent * level; i++) {
				sb.append(' ');
			}
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '/': sb.append("\\/"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
