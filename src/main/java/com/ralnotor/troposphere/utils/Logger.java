package com.ralnotor.troposphere.utils;

import android.util.Log;

/**
 * The app's log: every call is dropped unless logging is enabled (Utils.isLoggingEnabled()).
 */
public class Logger {
	private static final String TAG = "Troposphere";

	public static void log(String msg) {
		log(msg, TAG);
	}

	public static void log(String msg, String tag) {
		if (Utils.isLoggingEnabled()) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void logf(String tag, String format, Object... args) {
		if (Utils.isLoggingEnabled()) {
			Log.d(tag, String.format(format, args));
		}
	}

	public static void error(String msg) {
		error(msg, (Throwable) null, TAG);
	}

	public static void error(String msg, String tag) {
		error(msg, (Throwable) null, tag);
	}

	public static void error(String msg, Throwable t) {
		error(msg, t, TAG);
	}

	public static void error(String msg, Throwable t, String tag) {
		if (Utils.isLoggingEnabled()) {
			Log.e(tag, String.valueOf(msg), t);
		}
	}
}
