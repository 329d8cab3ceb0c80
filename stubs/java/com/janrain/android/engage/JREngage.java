// Stand-in for the Janrain Engage for Android SDK: no provider ever signs in.
// The authentication dialog reports to its delegates that the sign-in did not complete.
package com.janrain.android.engage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK, which opens a sign-in screen for the provider, no screen is ever shown here;
 * initInstance also ignores the app ID and token URL.
 */
public class JREngage {
	public static boolean sLoggingEnabled;

	private final List<JREngageDelegate> delegates = new ArrayList<JREngageDelegate>();

	private JREngage() {
	}

	public static JREngage initInstance(Context context, String appId, String tokenUrl, JREngageDelegate delegate) {
		JREngage engage = new JREngage();
		if (delegate != null) {
			engage.addDelegate(delegate);
		}
		return engage;
	}

	public synchronized void addDelegate(JREngageDelegate delegate) {
		if (!delegates.contains(delegate)) {
			delegates.add(delegate);
		}
	}

	public synchronized void removeDelegate(JREngageDelegate delegate) {
		delegates.remove(delegate);
	}

	public void showAuthenticationDialog(Activity activity, final String provider) {
		if (sLoggingEnabled) {
			Log.i("JREngage", "showAuthenticationDialog " + provider);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				List<JREngageDelegate> current;
				synchronized (JREngage.this) {
					current = new ArrayList<JREngageDelegate>(delegates);
				}
				for (JREngageDelegate delegate : current) {
					delegate.jrAuthenticationDidNotComplete();
				}
			}
		});
	}
}
