/*
 * JSON array backed by an ArrayList. Its typed readers return null or throw JSONException on a
 * type mismatch, and it reads JSON text through JSONTokener and writes it through
 * JSONObject.write.
 */
package org.jsonmap;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A JSON array that is an ArrayList.
 */
public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
	}

	public JSONArray(String json) {
		// The whole text must parse to an array; an object or a scalar throws.
		Object value = new JSONTokener(json).nextOnlyValue();
		if (!(value instanceof JSONArray)) {
			throw new JSONException("JSON text is not an array");
		}
		addAll((JSONArray) value);
	}

	public JSONArray(byte[] utf8Json) {
		this(new String(utf8Json, Charset.forName("UTF-8")));
	}

	public JSONArray(Collection<?> source) {
		super(source);
	}

	public int length() {
		return size();
	}

	public JSONArray put(Object value) {
		add(value);
		return this;
	}

	/**
	 * An out-of-range index, including a negative one, gives null instead of throwing.
	 */
	public Object opt(int index) {
		return index >= 0 && index < size() ? get(index) : null;
	}

	/**
	 * A missing or null element gives null; only an element of another type throws.
	 */
	public JSONObject getJSONObject(int index) {
		Object value = opt(index);
		if (value != null && !(value instanceof JSONObject)) {
			throw new JSONException("JSONArray[" + index + "] is not a JSONObject");
		}
		return (JSONObject) value;
	}

	public JSONArray getJSONArray(int index) {
		Object value = opt(index);
		if (value != null && !(value instanceof JSONArray)) {
			throw new JSONException("JSONArray[" + index + "] is not a JSONArray");
		}
		return (JSONArray) value;
	}

	public String getString(int index) {
		Object value = opt(index);
		return value == null ? null : value.toString();
	}

	/**
	 * Accepts numbers and numeric strings, so "3.7" becomes 3, while a missing element throws.
	 */
	public int getInt(int index) {
		return JSONObject.toNumber(index, opt(index)).intValue();
	}

	public JSONObject optJSONObject(int index) {
		Object value = opt(index);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	/**
	 * The elements typed as objects; an element of another type throws JSONException.
	 */
	public List<JSONObject> toJSONList() {
		// A null element becomes a null entry in the result.
		List<JSONObject> result = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(getJSONObject(i));
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Indent 0 writes the compact form on one line.
		JSONObject.write(sb, this, 0, 0);
		return sb.toString();
	}

	public String toString(int indent) {
		StringBuilder sb = new StringBuilder();
		JSONObject.write(sb, this, indent, 0);
		return sb.toString();
	}
}
