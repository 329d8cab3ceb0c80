/*
 * Reads one JSON value from a string with a single cursor, pos, that each reader moves past what
 * it consumes. nextValue picks a reader from the first non-blank character. It is called again for
 * each object member and array element, so nesting is handled by recursion. Every error is a
 * JSONException whose message ends with the cursor position at the failure.
 */
package org.jsonmap;

/**
 * Parses JSON text into JSONObject, JSONArray, String, Integer, Long, Double, Boolean or null.
 */
public class JSONTokener {

	private final String text;
	private int pos;

	public JSONTokener(String text) {
		// A null text parses as empty, so nextValue then fails with "Unexpected end of input at
		// 0".
		this.text = text == null ? "" : text;
	}

	public Object nextValue() {
		char c = nextClean();
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return readString();
		case 0:
			throw error("Unexpected end of input");
		default:
			// Steps back so readLiteral sees the token's first character, e.g. the 't' of true.
			pos--;
			return readLiteral();
		}
	}

	Object nextOnlyValue() {
		Object value = nextValue();
		// The whole input must be one value: for "1 2" the second nextClean returns '2' and this
		// throws.
		if (nextClean() != 0) {
			throw error("Unexpected text after value");
		}
		return value;
	}

	private char nextClean() {
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r' && c != '\uFEFF') {
				return c;
			}
		}
		return 0;
	}

	private JSONObject readObject() {
		JSONObject result = new JSONObject();
		char c = nextClean();
		if (c == '}') {
			return result;
		}
		while (true) {
			if (c != '"') {
				throw error("Expected a quoted key");
			}
			String key = readString();
			if (nextClean() != ':') {
				throw error("Expected ':' after key");
			}
			result.put(key, nextValue());
			c = nextClean();
			if (c == '}') {
				return result;
			}
			if (c != ',') {
				throw error("Expected ',' or '}'");
			}
			c = nextClean();
		}
	}

	private JSONArray readArray() {
		JSONArray result = new JSONArray();
		char first = nextClean();
		if (first == ']') {
			return result;
		}
		// At end of input nextClean did not advance pos, so stepping back would reread the last
		// character; skipping it lets nextValue report the end instead.
		if (first != 0) {
			pos--;
		}
		while (true) {
			result.add(nextValue());
			char c = nextClean();
			if (c == ']') {
				return result;
			}
			// A trailing comma such as [1,] reaches nextValue with ']', which readLiteral rejects
			// as an empty token.
			if (c != ',') {
				throw error("Expected ',' or ']'");
			}
		}
	}

	private String readString() {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length()) {
				throw error("Unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length()) {
				throw error("Unterminated string");
			}
			c = text.charAt(pos++);
			switch (c) {
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case '"':
			case '\\':
			case '/':
				sb.append(c);
				break;
			case 'u':
				if (pos + 4 > text.length()) {
					throw error("Bad unicode escape");
				}
				try {
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				} catch (NumberFormatException e) {
					throw error("Bad unicode escape");
				}
				pos += 4;
				break;
			default:
				throw error("Bad escape '\\" + c + "'");
			}
		}
	}

	private Object readLiteral() {
		int start = pos;
		while (pos < text.length() && ",:]}/\\\"[{;= \t\n\r".indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		String s = text.substring(start, pos);
		if (s.equals("true")) {
			return Boolean.TRUE;
		}
		if (s.equals("false")) {
			return Boolean.FALSE;
		}
		if (s.equals("null")) {
			return null;
		}
		// Integers without leading zeros: "2147483647" stays Integer, "2147483648" becomes Long,
		// and a 20-digit value overflows parseLong and falls back to Double.
		if (s.matches("-?(0|[1-9]\\d*)")) {
			try {
				long l = Long.parseLong(s);
				if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
					return (int) l;
				}
				return l;
			} catch (NumberFormatException e) {
				return Double.valueOf(s);
			}
		}
		// Fractions and exponents, e.g. "1.5e3" gives 1500.0; "01" and "+1" match neither pattern
		// and end in the error below.
		if (s.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
			return Double.valueOf(s);
		}
		throw error(s.isEmpty() ? "Unexpected character" : "Unexpected token '" + s + "'");
	}

	private JSONException error(String message) {
		return new JSONException(message + " at " + pos);
	}
}
