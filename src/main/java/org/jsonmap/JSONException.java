/*
 * Unchecked exception that the JSON classes throw on text of the wrong kind or on mistyped values.
 */
package org.jsonmap;

public class JSONException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
