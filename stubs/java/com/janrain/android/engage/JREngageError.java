// Stand-in for the Janrain Engage for Android SDK: no provider ever signs in.
package com.janrain.android.engage;

public class JREngageError {
	private final String message;

	public JREngageError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
