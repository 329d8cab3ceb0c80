package com.appnexus.oas.mobilesdk.utilities;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.

import android.util.Log;

public class XLogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
