package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.ralnotor.troposphere.TroposphereActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

/**
 * The app-wide environment: device facts, launch counters, state put by the controllers, and the
 * "persist" object that is saved across starts. Templates see it as "env".
 */
public class Environment extends JSONObject {

	private static final long serialVersionUID = 1L;

	private static final String PREFS = "environment";
	private static final String PERSIST = "persist";
	private static final String INTERNET_AVAILABLE = "internet_available";
	private static final String SHORTNAME = "shortname";

	private static Environment instance;

	/**
	 * The shortname comes from the config, so it is filled in on the first call after the config
	 * has loaded.
	 */
	public static synchronized Environment getInstance() {
		if (instance == null) {
			instance = new Environment();
		}
		if (!instance.containsKey(SHORTNAME) && Config.isInitialized()) {
			instance.put(SHORTNAME, Config.opt(SHORTNAME));
		}
		return instance;
	}

	private Environment() {
		TroposphereActivity context = TroposphereActivity.context;
		put("platform", "android");
		put("is_tablet", Utils.isTablet());
		put("device_type", Utils.getDeviceType());
		put("device_model", Build.MODEL);
		put("os_version", Build.VERSION.RELEASE);
		try {
			put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			put("version", null);
		}
		put("orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? "landscape" : "portrait");

		SharedPreferences prefs = prefs();
		long firstRun = prefs.getLong("first_run", 0);
		if (firstRun == 0) {
			firstRun = System.currentTimeMillis();
		}
		int launches = prefs.getInt("num_app_launches", 0) + 1;
		prefs.edit().putLong("first_run", firstRun).putInt("num_app_launches", launches).apply();
		put("first_run", Long.valueOf(firstRun));
		put("num_app_launches", launches);

		JSONObject persist;
		try {
			persist = new JSONObject(prefs.getString(PERSIST, "{}"));
		} catch (JSONException e) {
			Logger.error("Stored persist data is not valid JSON", e);
			persist = new JSONObject();
		}
		put(PERSIST, persist);
	}

	private static SharedPreferences prefs() {
		return TroposphereActivity.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Deep-merges a JSON object into env "persist" and saves the result. Nested objects merge key
	 * by key; any other value, arrays included, replaces the stored one.
	 */
	public synchronized void persist(String json) {
		JSONObject persist = optJSONObject(PERSIST);
		if (persist == null) {
			persist = new JSONObject();
			put(PERSIST, persist);
		}
		deepMerge(persist, new JSONObject(json));
		prefs().edit().putString(PERSIST, persist.toString()).apply();
	}

	@SuppressWarnings("unchecked")
	private static void deepMerge(Map<String, Object> target, Map<String, Object> source) {
		for (Map.Entry<String, Object> entry : source.entrySet()) {
			Object current = target.get(entry.getKey());
			Object value = entry.getValue();
			if (current instanceof Map && value instanceof Map) {
				deepMerge((Map<String, Object>) current, (Map<String, Object>) value);
			} else {
				target.put(entry.getKey(), value);
			}
		}
	}

	/**
	 * The last known connectivity, checked once and then kept until refreshInternetState or
	 * until the key is removed.
	 */
	public boolean isInternetAvailable() {
		Object available = get(INTERNET_AVAILABLE);
		if (!(available instanceof Boolean)) {
			refreshInternetState();
			available = get(INTERNET_AVAILABLE);
		}
		return (Boolean) available;
	}

	public void refreshInternetState() {
		put(INTERNET_AVAILABLE, Utils.isInternetAvailable());
	}

	public synchronized void copyTo(HashMap<String, Object> target) {
		target.putAll(this);
	}

	/**
	 * Criteria map env key paths ("subscription.is_active") to the value wanted there; all must
	 * hold. A nested object stands for the paths below its key, an array for any one of its
	 * values, and a missing env value counts as false against a boolean. No criteria are met.
	 */
	public boolean criteriaMet(JSONObject criteria) {
		return criteria == null || matches(null, criteria);
	}

	@SuppressWarnings("unchecked")
	private boolean matches(String prefix, Map<String, Object> criteria) {
		for (Map.Entry<String, Object> entry : criteria.entrySet()) {
			String path = prefix == null ? entry.getKey() : prefix + "." + entry.getKey();
			Object wanted = entry.getValue();
			boolean met;
			if (wanted instanceof Map) {
				met = matches(path, (Map<String, Object>) wanted);
			} else {
				Object actual = search(path);
				if (wanted instanceof List) {
					met = false;
					for (Object option : (List<Object>) wanted) {
						met |= valueMatches(option, actual);
					}
				} else {
					met = valueMatches(wanted, actual);
				}
			}
			if (!met) {
				return false;
			}
		}
		return true;
	}

	private static boolean valueMatches(Object wanted, Object actual) {
		if (wanted instanceof Boolean) {
			return wanted.equals(Boolean.TRUE.equals(actual));
		}
		if (wanted == null || actual == null) {
			return wanted == actual;
		}
		if (wanted instanceof Number && actual instanceof Number) {
			return ((Number) wanted).doubleValue() == ((Number) actual).doubleValue();
		}
		return wanted.toString().equals(actual.toString());
	}
}
