package com.appnexus.oas.mobilesdk.receiver;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appnexus.oas.mobilesdk.listeners.IHibernationListener;

public class HibernationBroadcast extends BroadcastReceiver {
	private final IHibernationListener listener;

	public HibernationBroadcast(IHibernationListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			listener.onScreenDisplayOff();
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			listener.onScreenDisplayOn();
		}
	}
}
