package com.ralnotor.troposphere.core.controllers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;

import java.util.Date;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Controls local notifications. All notifications are saved by this controller.
 * When the app is not foreground, notifications will be appeared on the screen.
 *
 */
public class LocalNotificationsController extends Controller<View>  {
    private static final String PREF_NAME = "local_notifications";
    public static final String TAG = PREF_NAME;

    public LocalNotificationsController(NavigationManager navManager) {
        super(navManager);
    }
    
    @Override
    protected void init() throws Exception {
    	// Posted so the pending alarm is rescheduled from stored alerts once the activity is
    	// available.
    	TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				launchAlert(TroposphereActivity.getActivity());				
			}
		});
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        return false;
    }

    @Override
    public boolean handleAction(String action, JSONObject params) {
    	boolean result = false;
		// Both actions require a non-empty id; otherwise the action reports false.
		String id = params.optString("id");

		if(TextUtils.isEmpty(id)) {
			if(Utils.isLoggingEnabled()) {
				Logger.logf(TAG, "Aborting alert, bad params [id=%s]", id);
			}
		} else {
			switch (action) {
				case "schedule":
					result = addAlertToList(TroposphereActivity.getActivity(), params);
					break;
				case "cancel":
					removeAlertFromList(TroposphereActivity.getActivity(), id);
					result = true;
					break;
			}
		}

		return result;
    }

    /**
     * Saves a notification to the list.
     * @param context The application context
     * @param alert The {@link JSONObject} notification description
     * @return <code>true</code> if the alert was added
     */
	private static boolean addAlertToList(Context context, JSONObject alert) {
		// date is in epoch seconds; a missing date gives -1 and is rejected.
		long date = alert.optLong("date", -1);
		String text = alert.optString("alert");

		if(date < 0 || TextUtils.isEmpty(text)) {
			if(Utils.isLoggingEnabled()) {
				Logger.logf(TAG, "Aborting alert, bad params [date=%d, alert=%s", date, alert);
			}
			return false;
		}

		SharedPreferences pref = prefs(context);
		String data = pref.getString("data", "[]");
		JSONArray array = new JSONArray(data);
		String alert_id = alert.getString("id");

		// An alert with the same id replaces the earlier one, so ids stay unique in the list.
		for(int i = 0; i < array.size(); i++) {
			if(array.getJSONObject(i).getString("id").equals(alert_id)) {
				array.remove(i);
				break;
			}
		}

		array.add(alert);
		pref.edit().putString("data", array.toString()).apply();

		Logger.logf(TAG, "after[%s] -> %s", alert_id, array);

		// Rescheduling is needed because the new alert may now be the earliest.
		launchAlert(context);
		return true;
	}

    /**
     * Finds an earliest alert. If list is empty then returns <code>null</code>.
     * @param context The application context
     * @return The {@link JSONObject} of the earliest alert, <code>null</code> if list is empty
     */
	public static JSONObject findBestAlert(Context context) {
		removeExpired(context);

		SharedPreferences pref = prefs(context);
		String data = pref.getString("data", "[]");
		JSONArray array = new JSONArray(data);
		JSONObject best = null;
		long best_d = -1;

		for(int i = 0; i < array.size(); i++) {
			JSONObject item = array.getJSONObject(i);
			long d = item.getLong("date");

			// The smallest date wins; on ties the earlier list entry is kept.
			if(best == null || best_d > d) {
				best = item;
				best_d = d;
			}
		}

		// Dates are stored in seconds, so they are multiplied by 1000 for Date.
		Logger.logf(TAG, "best -> %s (%s)", best, new Date(best_d * 1000));
		return best;
	}

    /**
     * Removes expired notifications from the list.
     * A notification is considered as <b>expired</b> if its date is earlier than the current time.
     * @param context The application context
     */
	private static void removeExpired(Context context) {
		SharedPreferences pref = prefs(context);
		String data = pref.getString("data", "[]");
		JSONArray array = new JSONArray(data);
		int size = array.size();

		if(size == 0) {
			return;
		}

		long now = System.currentTimeMillis() / 1000;
		JSONArray new_array = new JSONArray();

		for(int i = 0; i < size; i++) {
			JSONObject item = array.getJSONObject(i);

			// An alert is expired when its time is strictly before the current second.
			if(item.getLong("date") < now) {
				new_array.add(item);
			}
		}

		if(!new_array.isEmpty()) {
			array.removeAll(new_array);
			pref.edit().putString("data", array.toString()).apply();
		}
	}

	public static void removeAlertFromList(Context context, String id) {
		SharedPreferences pref = prefs(context);
		String data = pref.getString("data", "[]");
		JSONArray array = new JSONArray(data);

		Logger.logf(TAG, "before[%s] -> %s", id, array);

		for(int i = 0; i < array.size(); i++) {
			if(array.getJSONObject(i).getString("id").equals(id)) {
				array.remove(i);
				pref.edit().putString("data", array.toString()).apply();
				break;
			}
		}

		Logger.logf(TAG, "after[%s] -> %s", id, array);

		launchAlert(context);
	}

	/**
	 * Only one alarm is kept at a time, the one for the earliest alert.
	 */
	private static PendingIntent intent;

	public static void launchAlert(Context context) {
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// The previous alarm is cancelled before the earliest remaining alert is scheduled.
		if(LocalNotificationsController.intent != null) {
			mgr.cancel(intent);
		}

		JSONObject next_alert = findBestAlert(context);

		if(next_alert != null) {
			Intent i = new Intent(context, ScheduledService.class);
			String id = next_alert.getString("id");
			long date = next_alert.getLong("date");
			i.putExtra("alert", next_alert.getString("alert"));
			i.putExtra("id", id);
			i.putExtra("show_in_foreground", next_alert.optBoolean("show_in_foreground"));
			// Seconds are converted to milliseconds for the alarm manager, e.g. 60 becomes 60000.
			date *= 1000;

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
			// extras.
			intent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC alarms do not wake the device; they fire on the next wake after the time.
			mgr.set(AlarmManager.RTC, date, intent);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

    /**
     * Represents an alert planner as an <b>intent service</b>.
     * Shows the notification when the alarm manager triggers it.
     */
    public static class ScheduledService extends IntentService {
		public ScheduledService() {
			super("LocalNotificationsService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			boolean show_in_foreground = intent.getBooleanExtra("show_in_foreground", false);
			TroposphereActivity activity = TroposphereActivity.getActivity();

			// The notification is posted when the app is absent or in the background, or when the
			// alert asks to show in the foreground too.
			if(activity == null || !activity.isForeground() || show_in_foreground) {
				int smallIcon = getResources().getIdentifier("notification", "drawable", getPackageName());

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
						.setSmallIcon(smallIcon)
						.setContentTitle(intent.getStringExtra("alert"));

				// Creates an Intent for the broadcast receiver
				Intent notifyIntent = new Intent(this, LocalNotificationsBroadcastReceiver.class);
				notifyIntent.setAction(getPackageName() + ".LOCAL_NOTIFICATIONS");

				Logger.logf("local_notifications", "ACTION: " + notifyIntent.getAction());

				// Creates the PendingIntent
				PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setContentIntent(notifyPendingIntent);

				// Gets an instance of the NotificationManager service
				NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

				// Builds the notification and issues it.
				mNotifyMgr.notify(1, mBuilder.build());
			}

			// Removing the fired alert, shown or not, also schedules the next one.
			LocalNotificationsController.removeAlertFromList(this, intent.getStringExtra("id"));
		}
	}

    /**
     * Reschedules alerts after boot and handles notification taps.
     */
    public static class LocalNotificationsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Logger.logf("local_notifications", "RECEIVED %s", action);

			if(action != null) {
				// Alarms do not survive a reboot, so they are rescheduled from the saved list.
				if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
					launchAlert(context);
				} else if(action.equals(context.getPackageName() + ".LOCAL_NOTIFICATIONS")) {
					NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotifyMgr.cancel(1);

				    // Launch main activity.
				    if(TroposphereActivity.getActivity() == null || !TroposphereActivity.getActivity().isForeground()) {
					    Intent i = new Intent(context, Utils.getMainActivityClass(context));
					    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    context.startActivity(i);
				    }
				 }
			}
		}
	}
}
