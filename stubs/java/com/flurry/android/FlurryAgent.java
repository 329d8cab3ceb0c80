// Stand-in for the Flurry analytics SDK: logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "setLogEnabled " + enabled);
	}

	public static void setLogEvents(boolean enabled) {
		Log.i(TAG, "setLogEvents " + enabled);
	}

	public static void logEvent(String name, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "logEvent " + name + " " + parameters + (timed ? " timed" : ""));
	}

	public static void endTimedEvent(String name) {
		Log.i(TAG, "endTimedEvent " + name);
	}

	public static void onPageView() {
		Log.i(TAG, "onPageView");
	}
}
