package com.appnexus.oas.mobilesdk.utilities;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.

import android.app.ActivityManager;
import android.content.Context;

public class MemoryManager {
	private final Context context;

	public MemoryManager(Context context) {
		this.context = context;
	}

	public boolean isOnLowMemory() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info.lowMemory;
	}
}
