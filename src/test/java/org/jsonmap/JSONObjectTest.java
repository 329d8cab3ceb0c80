/*
 * Covers the org.jsonmap parser and printer: which Java type each JSON value becomes, UTF-8 byte
 * input, compact output with escaped slashes and indented output. It also covers the lenient
 * getters, dotted-path search with array indexes and defaults, accumulate, and the static
 * valueResolver that replaces $var objects. The last test covers rejection of malformed text by
 * both JSONObject and JSONArray.
 */
package org.jsonmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Test;

public class JSONObjectTest {

	/**
	 * valueResolver is static and shared by every JSONObject, so it is cleared after each test to
	 * keep one test's resolver from leaking into the next.
	 */
	@After
	public void resetResolver() {
		JSONObject.valueResolver = null;
	}

	@Test
	public void parsesValuesIntoJavaTypes() {
		JSONObject o = new JSONObject("{\"i\":42,\"neg\":-7,\"big\":3000000000,\"d\":1.5,\"e\":2e3,"
				+ "\"t\":true,\"n\":null,\"s\":\"a\\/b\\n\\\"q\\\" \\u00e9\",\"arr\":[1,{\"k\":\"v\"},[]]}");
		assertEquals(Integer.valueOf(42), o.get("i"));
		assertEquals(Integer.valueOf(-7), o.get("neg"));
		// 3000000000 exceeds Integer.MAX_VALUE (2147483647), so it becomes a Long, while 42 and -7
		// stay Integer.
		assertEquals(Long.valueOf(3000000000L), o.get("big"));
		assertEquals(Double.valueOf(1.5), o.get("d"));
		// An exponent makes the number a Double even though 2e3 is whole.
		assertEquals(Double.valueOf(2000), o.get("e"));
		assertEquals(Boolean.TRUE, o.get("t"));
		assertTrue(o.containsKey("n"));
		assertNull(o.get("n"));
		assertEquals("a/b\n\"q\" \u00e9", o.get("s"));
		JSONArray arr = o.getJSONArray("arr");
		assertEquals(3, arr.length());
		assertEquals("v", arr.getJSONObject(1).getString("k"));
		assertTrue(arr.get(2) instanceof JSONArray);

		// The byte[] constructor decodes the text as UTF-8.
		assertEquals("\u00e9t\u00e9", new JSONObject("{\"w\":\"\u00e9t\u00e9\"}".getBytes(Charset.forName("UTF-8"))).getString("w"));
		// nextValue skips surrounding whitespace, and the JSONArray result compares equal by
		// content.
		Object value = new JSONTokener(" [\"x\", false] ").nextValue();
		assertEquals(new JSONArray("[\"x\",false]"), value);
	}

	@Test
	public void printsCompactWithEscapedSlashesAndPretty() {
		JSONObject o = new JSONObject("url", "http://a/b", "list", new JSONArray("[1,null]"));
		String compact = new JSONObject("url", "http://a/b").toString();
		// Forward slashes are escaped as \/ on output, and parsing the output gives back an equal
		// object.
		assertEquals("{\"url\":\"http:\\/\\/a\\/b\"}", compact);
		assertEquals(o, new JSONObject(o.toString()));
		assertEquals("[\"tab\\t\",{\"k\":2.5}]", new JSONArray("[\"tab\\t\",{\"k\":2.5}]").toString());
		// toString(2) indents two spaces per level, puts each array element on its own line,
		// writes ": " after keys and prints an empty object as {}.
		assertEquals("{\n  \"a\": [\n    1,\n    {}\n  ]\n}", new JSONObject("{\"a\":[1,{}]}").toString(2));
	}

	@Test
	public void gettersAreLenientAndSearchFollowsPaths() {
		JSONObject o = new JSONObject("{\"a\":{\"b\":[{\"c\":5},{\"c\":\"x\"}]},\"d\":2.9,\"f\":\"true\"}");
		assertNull(o.getString("missing"));
		assertNull(o.getJSONObject("missing"));
		assertNull(o.optString("missing"));
		assertEquals("dflt", o.optString("missing", "dflt"));
		assertEquals(-1, o.optInt("missing", -1));
		// getInt truncates 2.9 to 2, and getBoolean accepts the string "true".
		assertEquals(2, o.getInt("d"));
		assertTrue(o.getBoolean("f"));
		assertFalse(o.optBoolean("missing"));
		// A value of the wrong type gives null from optJSONArray rather than an exception.
		assertNull(o.optJSONArray("a"));
		// Unlike getString, getInt throws on a missing key, since there is no null int to return.
		try {
			o.getInt("missing");
			fail();
		} catch (JSONException expected) {
		}

		// Dots separate keys and [n] indexes an array. A missing key or an out-of-range index
		// gives null instead of throwing.
		assertEquals(5, o.search("a.b[0].c"));
		assertEquals("x", o.searchString("a.b[1].c"));
		assertEquals(Integer.valueOf(5), o.searchInt("a.b[0].c"));
		assertNull(o.search("a.b[2].c"));
		assertNull(o.search("a.x.c"));
		// searchJSONObject gives null when the value found is an array.
		assertNull(o.searchJSONObject("a.b"));
		assertEquals(2, o.searchJSONArray("a.b").size());
		assertEquals(Integer.valueOf(-1), o.search("a.b[0].missing", -1));
		// With an Integer default a Double is converted, 2.9 giving 2. With a String default the
		// Integer 5 is not turned into text, so the default comes back.
		assertEquals(Integer.valueOf(2), o.search("d", -1));
		assertEquals("44dpx", o.search("a.b[0].c", "44dpx"));

		JSONObject acc = new JSONObject();
		// A second value under one key turns the entry into an array holding both, in order.
		acc.accumulate("k", 1);
		acc.accumulate("k", 2);
		assertEquals(new JSONArray("[1,2]"), acc.get("k"));
	}

	@Test
	public void valuesHoldingVarAreResolved() {
		// This resolver ignores the $var name and always picks the tablet entry.
		JSONObject.valueResolver = new ValueResolver() {
			@Override
			public Object resolve(JSONObject obj) {
				return obj.opt("tablet");
			}
		};
		// Only objects holding $var are resolved, and get, optString and search all return the
		// resolved value. plain has no $var and stays an object.
		JSONObject o = new JSONObject("{\"label\":{\"$var\":\"device_type\",\"phone\":\"P\",\"tablet\":\"T\"},\"plain\":{\"phone\":\"P\"}}");
		assertEquals("T", o.get("label"));
		assertEquals("T", o.optString("label"));
		assertEquals("T", o.search("label"));
		assertEquals("P", o.getJSONObject("plain").getString("phone"));
	}

	@Test
	public void malformedInputThrows() {
		// The cases cover empty input, unterminated text, a missing value or colon, an unquoted
		// key, a trailing comma, a missing comma, a leading zero, an unknown escape, a misspelt
		// literal and text after the value.
		String[] bad = {"", "{", "{\"a\":}", "{\"a\" 1}", "{a:1}", "[1,]", "[1 2]", "{\"a\":01}", "\"open",
				"{\"a\":\"\\q\"}", "{\"a\":tru}", "{} x"};
		for (String json : bad) {
			try {
				new JSONObject(json);
				fail("accepted " + json);
			} catch (JSONException expected) {
			}
		}
		// JSONArray rejects an object, and an unterminated array.
		for (String json : new String[] {"{}", "["}) {
			try {
				new JSONArray(json);
				fail("accepted " + json);
			} catch (JSONException expected) {
			}
		}
	}
}
