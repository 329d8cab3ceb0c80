package com.appnexus.oas.mobilesdk.requestenrichment;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class XDeviceInformation {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** Width of the activity's content area, or of the screen when it is not laid out. */
	public static int getScreenLayoutWidth(Context context) {
		View content = getContentView(context);
		return content != null && content.getWidth() > 0 ? content.getWidth() : getScreenWidth(context);
	}

	public static int getScreenLayoutHeight(Context context) {
		View content = getContentView(context);
		return content != null && content.getHeight() > 0 ? content.getHeight() : getScreenHeight(context);
	}

	private static View getContentView(Context context) {
		return context instanceof Activity ? ((Activity) context).findViewById(android.R.id.content) : null;
	}
}
