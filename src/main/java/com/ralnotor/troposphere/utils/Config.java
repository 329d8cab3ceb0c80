/*
 * Holds the app configuration as one lazily loaded JSON tree fetched through WebCache, and offers
 * typed static lookups by key. getInstance creates the singleton and loads the tree whenever it is
 * null and no error dialog is up; init(boolean) stores the response resources and then calls
 * firstJump on the activity. Strict getters go through getLocalObject, where a missing key opens
 * the error dialog, while opt walks dotted paths with [n] indexes and quietly falls back to a
 * default. The static flags are shared by all of these: while initializing is set, every lookup
 * yields null or the default.
 */
package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class Config {
	/**
	 * Last key whose strict lookup failed; it is appended to the dialog text only when logging is
	 * enabled.
	 */
	private static String lastIncorrectKey = null;
	/**
	 * Set once a dialog has been shown and cleared by reset or close, so at most one dialog
	 * appears per error episode.
	 */
	private static boolean error = false;
	private static boolean initializing = false;
	/**
	 * True while the error dialog is open; it stops getInstance from reloading and stops
	 * showConfigError from stacking dialogs.
	 */
	private static boolean dialog = false;
	private static Config instance = null;
	private JSONObject config;
	
	private Config() {}

	/**
	 * Reloads on every call while config is null, so after reset the next lookup fetches again.
	 */
	private static Config getInstance() {
		if(instance == null) instance = new Config();
		if(instance.config == null && !dialog) instance.init(false);
		return instance;	
	}	

	/**
	 * Keeps the instance but drops the tree, so the next access reloads it.
	 */
	public static void reset() {
		error = false;
		if(instance != null) instance.config = null;
	}
	public static void close() {
		error = false;
		dialog = false;
		instance = null;
		initializing = false;
	}
	
	public static void init() {
		if(initializing) return;
		getInstance();
	}

	/**
	 * With force set, the cached copy of the config URL is deleted before the fetch.
	 */
	private void init(boolean force) {
		try {
			// Without a context nothing loads, and strict lookups return null without raising the
			// dialog.
			if(TroposphereActivity.context != null) {
				initializing = true;
				Environment.getInstance().remove("internet_available");
				if(force) WebCache.getInstance().delete("http://live.config.example/app/4.2/config/config.json");
				
				WebCache.getInstance();

				CacheResponse response = WebCache.getInstance().get("http://live.config.example/app/4.2/config/config.json");
				if(Utils.isLoggingEnabled()) { Logger.log(String.format("config: url:%s, statusCode:%d ", response.getURL(), response.getStatusCode()), "config"); }
				config = response.getResources();
				
				WebCache.getInstance().get("http://live.config.example/app/4.2/config/config.json");


				// Cleared before firstJump so that lookups made during it see the loaded tree
				// instead of nulls.
				initializing = false;
				TroposphereActivity.getActivity().firstJump();
			}
		} catch(Exception ex) {
			lastIncorrectKey = null;
			showConfigError();
			Logger.error("", ex, "config");
		}
		
	}

	public static String getString(String key) {
		Object value = getObject(key);
		
		// Missing or non-string values become "", for example a stored 5 gives "".
		if(value == null || !(value instanceof String))
			value = "";
		return (String)value;
	}

	public static String getURL(String key) {
		Object value = getObject(key);
		// Any non-null value is handed to getAlternativeResourceUrl, whatever its type.
		return value == null?"":Utils.getAlternativeResourceUrl(value);
	}
	
	public static int getColor(String key) {
		String clr = getString(key);
		return Utils.string2color(clr);
	}

	
	public static JSONArray getArray(String key) {
		Object value = getObject(key);
		
		if(value == null || !(value instanceof JSONArray))
			value = null;
		return (JSONArray)value;
	}

	public static JSONObject getJSONObject(String key) {
		Object value = getObject(key);
		
		if(value == null || !(value instanceof JSONObject))
			value = null;
		return (JSONObject)value;
	}

	public static int getInt(String key) {
		Object value = getObject(key);
		
		// Only Integer is accepted, so a Double or Long value also gives -1.
		return value == null || !(value instanceof Integer)?-1:((Integer)value).intValue();
	}

	public static double getDouble(String key) {
		Object value = getObject(key);

		// An Integer value such as 3 is not a Double and yields 0.
		return value == null || !(value instanceof Double)?0:((Double)value).doubleValue();
	}

	public static boolean getBoolean(String key) {
		Object value = getObject(key);

		return value == null || !(value instanceof Boolean)?false:((Boolean)value).booleanValue();
	}

	/**
	 * An Integer is taken as dp and a String goes to dpxString2px; anything else falls back to df
	 * in dp. For example, an absent key with df 8 gives dp2px(8).
	 */
	public static int optSize(String key, int df) {
		Object val = opt(key);
		return val == null?Utils.dp2px(df):val instanceof Integer?Utils.dp2px(((Integer)val).intValue()):val instanceof String?Utils.dpxString2px((String)val):Utils.dp2px(df);
	}

	private static Object getObject(String key) {
		// Returns null during a load without recording an error.
		if(initializing) return null;
		return getInstance().getLocalObject(key);

	}

	private Object getLocalObject(String key) {
		if(config == null) return null;
		
		Object retVal = Utils.getFromMap(key, config);
		// A missing key records the key and opens the dialog, which also clears config, so later
		// strict lookups return null.
		if(retVal == null) {
			if(Utils.isLoggingEnabled()) Logger.error("Unable to find key: " + key);
			lastIncorrectKey = key;
			showConfigError();
		}
		return retVal;
	}

	public static Object opt(String key) {
		return opt(key, null);
	}
	public static <T> T opt(String key, T df) {
		return initializing?df:getInstance().optLocalObject(key, df);
	}
	
	/**
	 * Walks "a.b[2].c" as object a, element 2 of array b, then value c; a last segment such as
	 * "list[1]" returns that array element. Any exception from a missing segment, wrong type or
	 * bad index gives the default. The cast is unchecked, so a wrong T fails only where the caller
	 * uses the result.
	 */
	private <T> T optLocalObject(String key, T defaultValue) {
		Object value = null;
		int id;
	
		try {
			String[] keys = key.split("\\.");
			JSONObject tmpObj = config;
			String tmpKey = null;
			
			if(tmpObj != null) {
				Pattern pattern = Pattern.compile("(.*?)\\[(\\d+)\\]");
		        Matcher matcher;
				for(int i = 0; i < keys.length; i ++) {
					tmpKey = keys[i];
					matcher = pattern.matcher(tmpKey);
					if(matcher.matches()) {
						tmpKey = matcher.group(1);
						id = Integer.parseInt(matcher.group(2));
						if(i == (keys.length-1)) {
							value = tmpObj.getJSONArray(tmpKey).get(id);
						} else {
							tmpObj = tmpObj.getJSONArray(tmpKey).getJSONObject(id);
						}
					} else {
						if(i == (keys.length-1)) {
							value = tmpObj.get(tmpKey);
							break;
						} else tmpObj = tmpObj.getJSONObject(tmpKey);
					}
				}
				if(value == null) return defaultValue;
				return (T)value;		
			}
		} catch (Exception e) {}
		return defaultValue;
	}

	/**
	 * Synchronized so concurrent failures produce one dialog. It clears config so the broken tree
	 * is not used further, and it posts the dialog to TroposphereActivity.handler.
	 */
	public static synchronized void showConfigError() {
		try {
			if(error || dialog) return;
			if(TroposphereActivity.getActivity().isFinishing()) return;
			error = true;
			dialog = true;
			if(instance != null) instance.config = null;
			TroposphereActivity.handler.post(new Runnable(){
				public void run() {
			        final AlertDialog alertDialog = new AlertDialog.Builder(TroposphereActivity.context).create();
			        String msg = "Application configuration error.";
			        if(Utils.isLoggingEnabled() && lastIncorrectKey != null) msg += "<br>" + lastIncorrectKey;
			        alertDialog.setMessage(Html.fromHtml(msg));
			        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) {
			        		alertDialog.dismiss();
			        		Config.dialog = false;
			        		instance = null;
			        		TroposphereActivity.context.finish();
			        	}
			        });
			        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update Config and Restart", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) {
			        		alertDialog.dismiss();
			        		Config.dialog = false;
							// Clears error and config, then reloads with force on a new thread so
							// the fetch runs off the handler thread.
							Thread thread = new Thread() {
								public void run() {
									Config.reset();
									instance.init(true);
								}
							};
							thread.start();
			        	}
			        });
			        // Not cancellable, so one of the two buttons must be chosen.
			        alertDialog.setCanceledOnTouchOutside(false);
			        alertDialog.setCancelable(false);
			        alertDialog.show();
				}
		    });
		} finally {
			// Clears initializing even when init threw, so lookups are not left returning only
			// defaults.
			initializing = false;
		}
	}

	public static JSONObject getAsMap() {
		// May trigger a load, and returns null if loading failed.
		return getInstance().config;
	}
	
	public static boolean isError() {
		return error;
	}
	
	public static boolean isInitialized() {
		// Unlike the getters, this check never starts a load.
		return instance != null && !initializing && instance.config != null;
	}
}
