// Stand-in for the Flurry analytics SDK: logs what it is given and prints it (FlurryAgent: <call>), for the start command.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Unlike the real agent, nothing is recorded or sent to Flurry, and every context argument is
 * ignored.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	private static void log(String call) {
		Log.i(TAG, call);
		System.out.println(TAG + ": " + call);
	}

	public static void onStartSession(Context context, String apiKey) {
		log("onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		log("onEndSession");
	}

	public static void setLogEnabled(boolean enabled) {
		log("setLogEnabled " + enabled);
	}

	public static void setLogEvents(boolean enabled) {
		log("setLogEvents " + enabled);
	}

	public static void logEvent(String name, Map<String, String> parameters, boolean timed) {
		log("logEvent " + name + " " + parameters + (timed ? " timed" : ""));
	}

	public static void endTimedEvent(String name) {
		log("endTimedEvent " + name);
	}

	public static void onPageView() {
		log("onPageView");
	}
}
