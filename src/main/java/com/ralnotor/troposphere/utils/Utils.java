/*
 * Static helpers for an Android app, most of which take their context from the running
 * TroposphereActivity, so that activity must exist before they are called. They check connectivity
 * and resolve storage directories. They reset the local cache against a saved app version, and
 * decode cached image bytes into density-scaled or nine-patch drawables. They pick image variants
 * by name qualifiers and rewrite URLs from config, and they read user and license data from local
 * storage. They also convert JSON and maps, parse raw headers, load fonts, fade views, style
 * links, and filter and score course lists. Lazily cached static fields hold the storage
 * directory, screen density and scale, display metrics, tablet flag, config URL patterns and
 * fonts. getDensity fills the scale that the bitmap scaling reads, and setRegion clears the
 * pattern cache so realUrl reads the patterns again.
 */
package com.ralnotor.troposphere.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.mongodb.util.JSON;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.cache.WebCacheData;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.LayoutManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;
import org.jsonmap.JSONTokener;
import org.jsonmap.ValueResolver;

@SuppressLint("DefaultLocale")
public class Utils {
	
	public static final String BOOKMARKS_URL = "http://localstorage/user/bookmarks";
	
	public static final Typeface DROID_SANS_BOLD = Typeface.create("Droid Sans Bold", Typeface.BOLD);
	public static final Typeface DROID_SANS = Typeface.create("Droid Sans", Typeface.NORMAL);
	
	static {
		// objects with a "$var" key resolve to their entry named by the lowercased environment value
		JSONObject.valueResolver = new ValueResolver() {
			@Override
			public Object resolve(JSONObject jsonObject) {
				// Example: for {"$var": "mode", "dark": 1} with the environment holding mode =
				// "DARK", the value is lowercased to "dark" and 1 is returned. An absent
				// environment entry yields null rather than the object itself.
				String key = jsonObject.getString("$var");
				Environment env = Environment.getInstance();
				Object value = env.get(key);
				return value == null ? null : jsonObject.opt(value.toString().toLowerCase());
			}
		};
	}
	
	/**
	 * True if any of three checks passes: the mobile network, Wi-Fi, or whatever network the
	 * system reports as active, with connecting counted as connected. Any exception, such as a
	 * missing activity, gives false.
	 */
	public static boolean isInternetAvailable() {
		boolean result = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) TroposphereActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo active = cm.getActiveNetworkInfo();
			boolean haveConnectedMobile = mobile != null && mobile.isConnectedOrConnecting();
			boolean haveConnectedWifi = isWiFiConnected();
			boolean haveConnectedNow = active != null && active.isConnectedOrConnecting();
			result = haveConnectedMobile || haveConnectedWifi || haveConnectedNow;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Looks only at the Wi-Fi network info, and isInternetAvailable and getInternetType both call
	 * it. Any failure, including a missing activity, reads as not connected.
	 */
	public static boolean isWiFiConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) TroposphereActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wi_fi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return wi_fi != null && wi_fi.isConnectedOrConnecting();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Wi-Fi wins when both networks are up, so the result is "wifi", "carrier_network" or "none".
	 * An exception leaves "none".
	 */
	public static String getInternetType() {
		String result = "none";
		try {
			if (isWiFiConnected()) {
				result = "wifi";
			} else {
				ConnectivityManager cm = (ConnectivityManager) TroposphereActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				boolean haveConnectedMobile = mobile != null && mobile.isConnectedOrConnecting();
				result = haveConnectedMobile ? "carrier_network" : "none";
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Cached base directory ending in a slash, computed once per process. The db, temp and
	 * changesets directories are built on top of it.
	 */
	private static String availableDir = null;
	public static String getAvailableDir() {
	    // Prefers the app folder under Android/data when external storage is mounted, else the
	    // internal files directory. Storage state matters only at the first call, because the
	    // result is cached.
	    if (availableDir == null) {
            String state = android.os.Environment.getExternalStorageState();
            if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
                    availableDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+TroposphereActivity.context.getPackageName() + "/";
            } else {
                    String newDir = TroposphereActivity.context.getApplicationContext().getFilesDir().getAbsolutePath();
                    if(!newDir.endsWith("/")) {
                            newDir += "/";
                    }
                    availableDir = newDir;
            }
            // The whole tree is created here. The db, temp and changesets getters do not create
            // their own folders.
            new File(availableDir).mkdirs();
	    }
        return availableDir;
	}
	
	public static String getDatabaseDir() {
		return getAvailableDir()+"db/";
	}
	
	public static String getTempDir() {
	    return getAvailableDir() + "temp/";
	}
	
	public static String getChangesetsDir() {
		return Utils.getAvailableDir()+"changesets/";
	}
	
	// current project version
	private static String projectVersion = null;
	
	/**
	 * Wipes the local database and then records the current major.minor version, so
	 * isVersionChanged reports false until the app version changes again. If clearDB throws, the
	 * error is logged and the version is not saved.
	 */
	public static void clearCache() {
		try {
			clearDB();
			saveVersion();
		} catch (Exception e) {
			Logger.error("Initialization interrupted", e);
		}
	}
	
	public static void clearDB() throws Exception {
		// Makes sure the directories along the app database path exist before any files are
		// touched.
		TroposphereActivity.getActivity().getDatabasePath("dummy").mkdirs();

		// flush changesets
		File changesetsDir = new File(getChangesetsDir());
		// Deletes only the files directly inside the changesets folder. Nested folders are not
		// walked.
		if (changesetsDir.exists()) {
			for (File f : changesetsDir.listFiles()) {
				f.delete();
			}
		}

		// The database folder is emptied if it exists, otherwise created so that later database
		// files have a home.
		File outDir = new File(getDatabaseDir());
		if (outDir.exists()) {
			for (File f : outDir.listFiles()) {
				f.delete();
			}
		} else {
			outDir.mkdir();

		}

		// delete database
		WebCache.getInstance().getHelper().kill();
		// The helper is killed first, so the database and data files are deleted only after the
		// helper has been told to stop.
		WebCacheSQLiteHelper.delete();
		WebCacheData.delete();
	}

	/**
	 * Every overload ends in getDrawable(CacheResponse, params). A URL is first looked up in the
	 * web cache, and a null URL returns null without a lookup.
	 */
	public static Drawable getDrawable(String response_url) {
		return getDrawable(response_url, (HashMap<String, Object>) null);
	}
	
	public static Drawable getDrawable(String response_url, HashMap<String, Object> params) {
		Drawable result = null;
		if (response_url != null) {
			CacheResponse response = WebCache.getInstance().get(response_url);
			result = getDrawable(response, params);
		}
		return result;
	}
	
	public static Drawable getDrawable(CacheResponse response) {
		return getDrawable(response, (HashMap<String, Object>) null);
	}

	/**
	 * Decodes the cached bytes into a bitmap and picks the drawable form. An embedded nine-patch
	 * chunk wins, then the fill_mode parameter, then a plain density-scaled bitmap. Invalid
	 * responses, undecodable bytes and out-of-memory errors all give null.
	 */
	public static Drawable getDrawable(CacheResponse response, HashMap<String, Object> params) {
		Drawable result = null;
		try {
			if (response != null && response.isValid()) {
				byte[] dataToLoad = response.getData();
				Bitmap bitmap = BitmapFactory.decodeByteArray(dataToLoad, 0, dataToLoad.length);
				if (bitmap != null) {
					String response_url = response.getURL();
					byte[] chunk = bitmap.getNinePatchChunk();
					// A nine-patch is used unscaled, with an empty padding rect and the response
					// URL as its source name.
					if (NinePatch.isNinePatchChunk(chunk)) {
						result = new NinePatchDrawable(TroposphereActivity.getActivity().getResources(), bitmap, chunk, new Rect(), response_url);
					} else if (params != null && params.containsKey("fill_mode")) {
						// fill_mode must be a String when present. "ninepatch" converts a plain
						// PNG, and if the conversion throws it falls through to a scaled bitmap.
						// "tile" repeats the bitmap on both axes, and any other value gives a
						// plain scaled bitmap.
						String fill_mode = (String) params.get("fill_mode");
						if (fill_mode.equals("ninepatch")) {
							try {
								return Png2NinePatchConverter.convert(bitmap, response_url);
							} catch (Exception e) { }
						}
						BitmapDrawable d = new BitmapDrawable(TroposphereActivity.getActivity().getResources(), scaleBitmapToDensity(bitmap));
						if (fill_mode.equals("tile")) {
							d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
						}
						result = d;
					} else {
						result = new BitmapDrawable(TroposphereActivity.getActivity().getResources(), scaleBitmapToDensity(bitmap));;
					}
				}
			}
		} catch (OutOfMemoryError e) {
		}
		return result;
	}
	
	/**
	 * Tablet flag, cached on first call. A screen diagonal above 6.5 inches counts as a tablet.
	 */
	private static Boolean tablet = null;
	public static boolean isTablet() {
		if (tablet == null) {
			// Example: 1080x1920 pixels at 480 dpi on both axes is 2.25 by 4 inches. That is a
			// diagonal of about 4.59, so the device is a phone.
			tablet = getSizeInInches() > 6.5;
		}
		return tablet;
	}
	
	private static String deviceType = null;
	/**
	 * Derived from isTablet and cached, giving "tablet" or "phone".
	 */
	public static String getDeviceType() {
		if (deviceType == null) {
			deviceType = isTablet() ? "tablet" : "phone";
		}
		return deviceType;
	}
	
	/**
	 * Physical diagonal in inches, by Pythagoras over width and height. Each side is its pixel
	 * count divided by that axis's dpi.
	 */
	public static double getSizeInInches() {
		 DisplayMetrics dm = getMetrix();
		 TroposphereActivity.context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		 double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		 double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		 return Math.sqrt(x + y);
	}
	
	/**
	 * Width in density-independent pixels. Example: 1080 pixels at density 3.0 gives 360.
	 */
	public static int getScreenWidthDPI() {
		DisplayMetrics dm = getMetrix();
		TroposphereActivity.context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int) (dm.widthPixels / dm.density);
	}
	
	/**
	 * With the literals as written, both this flag and loggingEnabled evaluate to false. Both are
	 * fixed when the class loads.
	 */
	private static boolean debugEnabled = "release".equalsIgnoreCase("debug");
	// logging is on for debug and test builds
	private static boolean loggingEnabled = debugEnabled || "release".equalsIgnoreCase("test");
	
	public static boolean isDebugEnabled() {
		return debugEnabled;
	}
	
	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}
	
	/**
	 * Search view width in pixels for an action bar whose itemsNumber actions are 56dp each. It
	 * first takes the space left after a 56dp title and all items, with a 160dp minimum, then asks
	 * how many items fit, then caps the width at 320dp. Example at 160 dpi, 1080 pixels wide,
	 * three items: title space 1024, items 168, search 856, all three items fit, so the result is
	 * min(856, 320) = 320.
	 */
	public static int getSearchMaxWidth(int itemsNumber) {
		DisplayMetrics dm = Utils.getMetrix();
		int screenWidth = dm.widthPixels;
		int titleLength = screenWidth - dp2px(56);
		int actionItemsPreferredLength = itemsNumber * dp2px(56);
		
		int searchMinWidth = dp2px(160);
		int searchPreferredWidth = dp2px(320);
		
		int availableSearchWidth = titleLength - actionItemsPreferredLength;
		int searchWidth = Math.max(searchMinWidth, availableSearchWidth);

		int actionItemsVisible = getMaxActionItemsVisible(true, searchWidth, itemsNumber);
		actionItemsPreferredLength = Math.min(actionItemsVisible * dp2px(56), actionItemsPreferredLength);
		searchWidth = Math.min(titleLength - actionItemsPreferredLength, searchPreferredWidth);
		
		return searchWidth;
    }

	/**
	 * Counts how many 56dp action items fit after a 50dp home area and the search field, never
	 * more than preferredItemCount. Example at 160 dpi, 1080 pixels wide, search 856: (1080 - 50 -
	 * 856) / 56 = 3.
	 */
	public static int getMaxActionItemsVisible(boolean hasSearch, int searchWidth, int preferredItemCount) {
		DisplayMetrics dm = Utils.getMetrix();
		int screenWidth = dm.widthPixels;

		int actionItemWidth = Utils.dp2px(56);
		int homeWidth = Utils.dp2px(50);

		screenWidth -= homeWidth;

		if (hasSearch) {
			// A zero or negative search width means a collapsed search field, which takes one item
			// slot.
			if (searchWidth <= 0) {
				screenWidth -= actionItemWidth;
			} else {
				screenWidth = screenWidth - searchWidth;
			}
		}
		int result = screenWidth / actionItemWidth;
		// A further slot is given up only when not every preferred item fits and the device has no
		// hardware menu key.
		if (result < preferredItemCount && !hasPermanentMenuKey()) {
			// menu key is on navigation bar
			result--;
		}
		return Math.min(preferredItemCount, result);
	}
	
	/**
	 * Cached after the first query, which needs the activity.
	 */
	private static Boolean permanentMenuKey = null;
	public static boolean hasPermanentMenuKey() {
		if (permanentMenuKey == null) {
			permanentMenuKey = ViewConfiguration.get(TroposphereActivity.getActivity()).hasPermanentMenuKey();
		}
		return permanentMenuKey;
	}
	
	/**
	 * Never returns null: any exception while parsing yields an empty object. json2list below
	 * follows the same rule for arrays.
	 */
	public static JSONObject jsonString2map(String val) {
		JSONObject result;
		try {
			result = new JSONObject(val);
		} catch (Exception e) {
			result = new JSONObject();
		}
		return result;
	}

	public static JSONArray json2list(String jsonString) {
		JSONArray result;
		try {
			result = new JSONArray(jsonString);
		} catch (Exception e) {
			result = new JSONArray();
		}
		return result;
	}
	
	/**
	 * Copies the stream in 10000-byte chunks until end of stream. The stream is closed after a
	 * complete read.
	 */
	public static byte[] readDataFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[10000];
		for (int n = 0; (n = in.read(buffer)) != -1;) {
			bos.write(buffer, 0, n);
		}
		in.close(); // close connection stream

		return bos.toByteArray();
	}
	
	/**
	 * Cuts at the last '#', but only when its index is positive, so a '#' at index 0 is kept.
	 * Example: "a/b.html#top" becomes "a/b.html".
	 */
	public static String removeFragment(String url) {
		int fragmentIndex = url.lastIndexOf('#');
		if (fragmentIndex > 0) {
			url = url.substring(0, fragmentIndex);
		}
		return url;
	}
	
	/**
	 * Same rule for the last '?': "a.json?x=1" becomes "a.json".
	 */
	public static String removeParams(String url) {
		int index = url.lastIndexOf('?');
		if (index > 0) {
			url = url.substring(0, index);
		}
		return url;
	}
	
	/**
	 * Takes the country from the license's Address.Country.Name, else from the device locale. It
	 * then maps GB to UK and anything other than US, UK, CA or IN to ROW. Example: a locale
	 * country of DE yields "ROW".
	 */
	public static String getUserCountryCode() {
		String countryCode = null;
		try {
			JSONObject license = getUserLicense();
			if (license != null) {
				countryCode = (String) license.search("Address.Country.Name");
			}
		} catch (NullPointerException e) {
			Logger.error("UserCode", e);
		}
		if (countryCode == null) {
			countryCode = Locale.getDefault().getCountry().toUpperCase();
		}
		if (countryCode.equals("GB")) {
			countryCode = "UK";
		}
		if (!countryCode.equals("US") && !countryCode.equals("UK") && !countryCode.equals("CA") && !countryCode.equals("IN")) {
			countryCode = "ROW";
		}
		return countryCode;
	}
	
	public static final String USER_DATA_LOCATION = "http://localstorage/haymarket/user/current.json";
	
	public static JSONObject getUserLicense() {
		return getUserLicense("haymarket");
	}
	
	/**
	 * Makes two local-storage reads. The partner's current user record supplies the id, which is
	 * URL-encoded into the path of that user's account_details.json. Missing or empty data at
	 * either step, or a JSON error, yields null.
	 */
	public static JSONObject getUserLicense(String partner) {
		try {
			byte[] body = Localstorage.get(String.format("http://localstorage/%s/user/current.json", partner));
			if (body != null && body.length > 0) {
				JSONObject userData = new JSONObject(body);
				String user_id = URLEncoder.encode(userData.getString("id"), "UTF-8");
				body = Localstorage.get(String.format("http://localstorage/%s/%s/account_details.json", partner, user_id));
				if (body == null || body.length == 0) {
					return null;
				}
				JSONObject resurn_val = new JSONObject(new String(body));
				return resurn_val;
			}
		} catch (JSONException e) {
			Logger.error("License", e);
		} catch (UnsupportedEncodingException e) { }
		return null;
	}
	
	public static String getUserId() {
		return getUserId(null, true);
	}
	
	public static String getUserId(boolean value) {
		return getUserId(null, value);
	}
	
	public static String getUserId(String defaultValue) {
		return getUserId(defaultValue, true);
	}
	
	/**
	 * Uses the default partner. The encode flag chooses between the URL-encoded id and the raw id.
	 */
	public static String getUserId(String defaultValue, boolean encode) {
		return getUserId("haymarket", defaultValue, encode);
	}
	
	/**
	 * Returns defaultValue when no current user record is stored or its id cannot be read or
	 * encoded.
	 */
	public static String getUserId(String partner, String defaultValue, boolean encode) {
		String res = defaultValue;
		try {
			byte[] body = Localstorage.get(String.format("http://localstorage/%s/user/current.json", partner));
			if (body != null && body.length > 0) {
				JSONObject userData = new JSONObject(new String(body));
				if (encode) {
					res = URLEncoder.encode(userData.getString("id"), "UTF-8");
				} else {
					res = userData.getString("id");
				}
			}
		} catch (UnsupportedEncodingException | JSONException e) { }
		return res;
	}

	/**
	 * Converts dp to pixels against a 160 dpi baseline. The dp value is cast to int before the
	 * integer arithmetic. Example: 56dp at 480 dpi gives 56 * 480 / 160 = 168.
	 */
	public static int dp2px(float dp) {
		return (int) dp * getDensity() / DisplayMetrics.DENSITY_DEFAULT;
	}
	
	/**
	 * Inverse of dp2px: 168 pixels at 480 dpi gives 56.
	 */
	public static int px2dpx(float px) {
		return (int) (px * DisplayMetrics.DENSITY_DEFAULT / getDensity());
	}
	
	/**
	 * Uses the horizontal physical dpi, so 0.5 inch at an xdpi of 400 is 200 pixels.
	 */
	public static int in2px(float in) {
		return (int) (getMetrix().xdpi * in);
	}
	
	// get real url for config value
	
	private static final String REWRITE_PATTERN = "/$shortname/$version/";
	
	public static String realUrl(String url) {
		if (url == null) {
			url = null;
		} else if (url.contains(REWRITE_PATTERN)) {
			String replacer = String.format("/%s/%s/", Config.getString("shortname"), getProjectVersion());
			url = url.replace(REWRITE_PATTERN, replacer);
		}
		return url;
	}
	
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	
	public static String realUrl(String url, String baseUrl) {
		if (url == null) {
			url = null;
		} else {
			if (baseUrl != null && !url.startsWith(Utils.HTTP_PREFIX) && !url.startsWith(Utils.HTTPS_PREFIX)) {
				try {
					URI baseUri = new URI(baseUrl);
					url = baseUri.resolve(url).normalize().toString();
				} catch (URISyntaxException | IllegalArgumentException e) {}
			}
			if (url.contains(REWRITE_PATTERN)) {
				String replacer = String.format("/%s/%s/", Config.getString("shortname"), getProjectVersion());
				url = url.replace(REWRITE_PATTERN, replacer);
			}
			// Patterns are null until Config is initialized, and then token replacement is
			// skipped. Example: with url_rewrite {region: "eu"}, "$region" in the URL becomes
			// "eu".
			String[][] patterns = getConfigPatterns();
			if (patterns != null) {
				for (String[] pair : patterns) {
					String name = String.format("$%s", pair[0]);
					if (url.contains(name)) {
						url = url.replace(name, pair[1]);
					}
				}
			}
		}
		return url;
	}
	
	/**
	 * Cached name/value pairs from the url_rewrite config. setRegion resets this to null so the
	 * next lookup rebuilds it.
	 */
	private static String[][] configPatterns = null;
	public static String[][] getConfigPatterns() {
		// Built only once Config is ready. A missing url_rewrite section caches an empty array, so
		// later calls skip the lookup.
		if (configPatterns == null && Config.isInitialized()) {
			JSONObject patterns = (JSONObject) Config.opt("url_rewrite");
			if (patterns == null) {
				configPatterns = new String[0][];
			} else {
				configPatterns = new String[patterns.size()][];
				
				int index = 0;
				for(String name : patterns.keySet()) {
					String value = patterns.getString(name);
					configPatterns[index++] = new String[] {name, value};
				}
			}
		}
		return configPatterns;
	}
	
	/**
	 * Cached major.minor version. The value taken from the fixed config URL is set first. It is
	 * replaced by the app's versionName when that has at least three dot-separated parts, so
	 * "4.3.1" gives "4.3", while a versionName like "4.3" keeps the URL-derived value.
	 */
	public static String getProjectVersion() {
		if (projectVersion == null) {
			// try to get version from the config url
			Pattern productPattern = Pattern.compile(".*?(\\d+.\\d+).*?");
			Matcher versionMatcher = productPattern.matcher("http://content.example/app/4.2/config/app.json");
			if (versionMatcher.matches()) {
				projectVersion = versionMatcher.group(1);
			}
			
			PackageInfo info;
			try {
				info = TroposphereActivity.getActivity().getPackageManager().getPackageInfo(TroposphereActivity.getActivity().getPackageName(), 0);
				String currentVersion = info.versionName; 

				Pattern pattern = Pattern.compile("(\\d+\\.\\d+)\\..*");
				Matcher matcher = pattern.matcher(currentVersion);
				if (matcher.matches()) {
					projectVersion = matcher.group(1);
				}
			} catch (PackageManager.NameNotFoundException e) { }
		}
		return projectVersion;
	}
	
	/**
	 * Returns the MD5 digest of the bytes as lowercase hexadecimal via BigInteger, or an empty
	 * string if MD5 is unavailable.
	 */
	public static String md5(byte[] value) {
		String result;
		try {
			MessageDigest mdEnc = MessageDigest.getInstance("MD5");
			mdEnc.update(value);
			byte[] digest = mdEnc.digest();
			BigInteger bigInt = new BigInteger(1, digest);
			result = bigInt.toString(16);
		} catch (NoSuchAlgorithmException e) {
			Logger.error("MD5", e);
			result = "";
		}
		return result;
	}
	
	/**
	 * Converts recursively. Nested Lists become JSONArrays, nested Maps become JSONObjects via
	 * map2json, and other values are put as they are.
	 */
	public static JSONArray list2json(List<?> lst) throws JSONException {
		JSONArray val = new JSONArray();
		for (Object subVal : lst) {
			if (subVal instanceof List<?>) {
				val.put(Utils.list2json((List<?>) subVal));
			} else if (subVal instanceof Map<?, ?>) {
				val.put(Utils.map2json((Map<?, ?>) subVal));
			} else {
				val.put(subVal);
			}
		}
		return val;
	}
	
	/**
	 * Keys must be Strings, since each key is cast before it is put.
	 */
	public static JSONObject map2json(Map<?, ?> map) throws JSONException {
		JSONObject val = new JSONObject();
		for (Object key : map.keySet()) {
			Object subVal = map.get(key);
			if (subVal instanceof List<?>) {
				val.put((String) key, Utils.list2json((List<?>) subVal));
			} else if (subVal instanceof Map<?, ?>) {
				val.put((String) key, Utils.map2json((Map<?, ?>) subVal));
			} else {
				val.put((String) key, subVal);
			}
		}
		return val;
	}
	
	/**
	 * Parses "#RRGGBB" or "#RRGGBBAA"; the first character is dropped unread and a trailing alpha
	 * pair moves to the top byte. Example: "#FF000080" gives 0x80 << 24 plus 0xFF0000, which is
	 * 0x80FF0000, and "#FF0000" gets opaque alpha, 0xFFFF0000. Null or empty returns 0.
	 */
	public static int string2color(String strColor) {
		if (strColor == null || strColor.length() == 0) {
			return 0;
		}

		strColor = strColor.substring(1, strColor.length());
		int alpa = 0xFF000000;
		if (strColor.length() == 8) {
			alpa = Integer.parseInt(strColor.substring(6), 16) << 24;
			strColor = strColor.substring(0, 6);
		}
		return Integer.parseInt(strColor, 16) + alpa;
	}
	
	/**
	 * Splits the query after the last '?' into raw, undecoded pairs. "flag" maps to "", a pair
	 * with more than one '=' such as "a=b=c" is dropped, and a later duplicate key overwrites an
	 * earlier one.
	 */
	public static HashMap<String, String> parseParameters(String url) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		if (url != null) {
			int index = url.lastIndexOf('?');
			if (index > 0) {
				String[] params = url.substring(index + 1).split("&");
				for (String param : params) {
					String[] keyVal = param.split("=");
					if (keyVal.length == 1) {
						paramMap.put(keyVal[0], "");
					} else if (keyVal.length == 2) {
						paramMap.put(keyVal[0], keyVal[1]);
					}
				}
			}
		}
		return paramMap;
	}
	
	/**
	 * Walks a dotted path through nested HashMaps, where a segment like "items[2]" takes element 2
	 * of the ArrayList under key items. Example: "a.b[1].c" reads a, then the second element of b,
	 * then c. A missing map partway returns null, and a value of the wrong type makes the cast
	 * throw.
	 */
	static public Object getFromMap(String dict_key, Object dict) {
		if (dict == null) {
			return null;
		}
		Object result = null;

		String[] keys = dict_key.split("\\.");

		Pattern hashPattern = Pattern.compile("(.*?)\\[(\\d+)\\]");

		for (int i = 0; i < keys.length; i++) {
			if (dict == null) {
				return null;
			}
			String key = keys[i];
			Matcher matcher = hashPattern.matcher(key);
			if (matcher.matches()) {
				key = matcher.group(1);
				int index = Integer.parseInt(matcher.group(2));
				if (i == keys.length - 1) {
					result = ((ArrayList<?>) ((HashMap<?, ?>) dict).get(key)).get(index);
				} else {
					dict = ((ArrayList<?>) ((HashMap<?, ?>) dict).get(key)).get(index);
				}
			} else {
				if (i == keys.length - 1) {
					result = ((HashMap<?, ?>) dict).get(key);
				} else {
					dict = ((HashMap<?, ?>) dict).get(key);
				}
			}
		}

		return result;
	}
	
	/**
	 * Copies nested Maps and Lists into fresh JSONObjects and JSONArrays at every depth. Other
	 * values are shared, not copied. Null or empty input gives an empty object.
	 */
	public static JSONObject deepCopy(Map<String, ?> obj) {
		JSONObject target;
		if (obj == null || obj.isEmpty()) {
			target = new JSONObject();
		} else {
			target = new JSONObject();
			for (String key : obj.keySet()) {
				Object value = obj.get(key);
				if (value instanceof Map<?, ?>) {
					value = deepCopy((Map<String, Object>) value);
				} else if (value instanceof List<?>) {
					value = deepCopy((List<Object>) value);
				}
				target.put(key, value);
			}
		}
		return target;
	}
	
	/**
	 * Adds source entries into target without overwriting. A key with a non-null target value
	 * keeps it, except that when both sides are Maps the merge recurses into them. Example: target
	 * {a:{x:1}} and source {a:{y:2}, b:3} give {a:{x:1,y:2}, b:3}.
	 */
	public static void merge(Map<String, Object> target, Map<String, Object> source) {
		for (String key : source.keySet()) {
			Object sourceValue = source.get(key);
			Object targetValue = target.get(key);
			if (targetValue != null) {
				if (targetValue instanceof Map && sourceValue instanceof Map) {
					merge((Map<String, Object>) target.get(key), (Map<String, Object>) sourceValue);
				}
			} else {
				target.put(key, sourceValue);
			}
		}
	}
	
	/**
	 * List form of deepCopy, keeping element order.
	 */
	public static JSONArray deepCopy(List<Object> obj) {
		JSONArray target;
		if (obj == null || obj.isEmpty()) {
			target = new JSONArray();
		} else {
			target = new JSONArray();
			for (Object value : obj) {
				if (value instanceof Map<?, ?>) {
					value = deepCopy((Map<String, Object>) value);
				} else if (value instanceof List<?>) {
					value = deepCopy((List<Object>) value);
				}
				target.add(value);
			}
		}
		return target;
	}
	
	/**
	 * True when no version has been saved, or when the saved value differs from the current
	 * major.minor. It is also true when versionName has no third part and so cannot be matched.
	 * Example: saved "4.2" against versionName "4.3.0" gives true.
	 */
	public static boolean isVersionChanged() {
		boolean result = true;
		TroposphereActivity context = TroposphereActivity.getActivity();
		SharedPreferences prefs = context.getSharedPreferences("db", Context.MODE_PRIVATE);
		String savedVersion = prefs.getString("current_project_version", null);
		if (savedVersion != null) {
			// only the major.minor part of the version name is compared
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				String currentVersion = info.versionName;
				Pattern pattern = Pattern.compile("(\\d+\\.\\d+)\\..*");
				Matcher matcher = pattern.matcher(currentVersion);
				if (matcher.matches()) {
					result = !matcher.group(1).equals(savedVersion);
				}
			} catch (PackageManager.NameNotFoundException e) { }
		}
		return result;
	}
	
	/**
	 * Stores the major.minor prefix under the preferences key that isVersionChanged reads. A
	 * versionName without a third part stores nothing.
	 */
	public static void saveVersion() throws PackageManager.NameNotFoundException {
		TroposphereActivity context = TroposphereActivity.getActivity();
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		String currentVersion = info.versionName;
		Pattern pattern = Pattern.compile("(\\d+\\.\\d+)\\..*");
		Matcher matcher = pattern.matcher(currentVersion);
		if (matcher.matches()) {
			SharedPreferences prefs = context.getSharedPreferences("db", Context.MODE_PRIVATE);
			prefs.edit().putString("current_project_version", matcher.group(1)).apply();
		}
	}
	
	/**
	 * Looks up an array of alternative resource names at the key path and picks one for this
	 * device. A null object returns null.
	 */
	public static String getAlternativeResourceUrl(JSONObject value, String key, String base_url) {
		String result;
		if (value == null) {
			result = null;
		} else {
			JSONArray alternarive_resources = value.searchJSONArray(key);
			result = getAlternativeResourceUrl(alternarive_resources, base_url);
		}
		return result;
	}
	
	/**
	 * Same choice as above, then loads the chosen URL as a drawable. The JSON object itself is
	 * passed as params, so its fill_mode applies.
	 */
	public static Drawable getAlternativeBitmap(JSONObject value, String key, String base_url) {
		Drawable result;
		if (value == null) {
			result = null;
		} else {
			JSONArray alternarive_resources = value.searchJSONArray(key);
			result = getAlternativeBitmap(alternarive_resources, base_url, value);
		}
		return result;
	}

	public static Drawable getAlternativeBitmap(ArrayList<?> alternarive_resources, String base_url, HashMap<String, Object> parentMap) {
		String fullUrl = getAlternativeResourceUrl(alternarive_resources, base_url);
		return Utils.getDrawable(fullUrl, parentMap);
	}
	
	public static String getAlternativeResourceUrl(Object val) {
		return getAlternativeResourceUrl(val, null);
	}

	/**
	 * A String is the only candidate and is just resolved, an ArrayList goes through qualifier
	 * selection, and any other type gives null.
	 */
	public static String getAlternativeResourceUrl(Object val, String base_url) {
		String result = null;
		if (val != null) {
			if (val instanceof String) {
				result = realUrl((String) val, base_url);
			} else if (val instanceof ArrayList<?>){
				result = getAlternativeResourceUrl((ArrayList<?>) val, base_url);
			}
		}
		return result;
	}

	/**
	 * Picks among resource names by qualifier substrings, and every element must be a String.
	 * Names marked -ios, for the other device class or for the other orientation are dropped.
	 * Among the rest, the best density qualifier for this screen wins, else the first remaining
	 * name.
	 */
	public static String getAlternativeResourceUrl(ArrayList<?> alternarive_resources, String base_url) {
		if (alternarive_resources == null) {
			return null;
		}
		// copy to new array since we are going to simplify things and we will have to remove items from an array
		ArrayList<Object> resources_to_remove = new ArrayList<Object>(alternarive_resources.size());
		// The input list is copied, so the filtering never changes the caller's list.
		ArrayList<Object> resources = new ArrayList<Object>(alternarive_resources);
		
		boolean is_landscape = TroposphereActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// contraindications

		// removing image with -ios qualifiers
		// tablet phones can't use images with -tablet or -phone and vice versa
		// orientation can't use images are not suitable in other orientation
		String[] contraindications = {"-ios", isTablet() ? "-phone" : "-tablet", is_landscape ? "-portrait" : "-landscape"};
		// Example on a portrait phone: "bg-tablet-xhdpi.png" is dropped by "-tablet" and
		// "bg-landscape.png" by "-landscape".
		for (Object resource : resources) {
			for (String contraindication : contraindications) {
				if (((String) resource).contains(contraindication)) {
					resources_to_remove.add(resource);
					break;
				}
			}
		}

		// removing contra-indicated resources
		resources.removeAll(resources_to_remove);

		// if we filtered all resource then
		if (resources.isEmpty()) {
			return null;
		}

		String[] perfect_qualifiers_mdpi = {"-mdpi", "-hdpi", "-xhdpi"};
		String[] perfect_qualifiers_hdpi = {"-hdpi", "-xhdpi", "-mdpi"};
		String[] perfect_qualifiers_xhdpi = {"-xhdpi", "-hdpi", "-mdpi"};
		String[] perfect_qualifiers_xxhdpi = {"-xxhdpi", "-xhdpi", "-hdpi", "-mdpi"};
		String[] perfect_qualifiers_xxxhdpi = {"-xxxhdpi", "-xxhdpi", "-xhdpi", "-hdpi", "-mdpi"};

		String[] qualifiers_res = null;
		
		// Each list starts at the device's bucket and then falls back through other densities.
		// Matches include the leading dash, so "-hdpi" is not found inside "-xhdpi". Example: at
		// 420 dpi the xxhdpi list applies, so "-xxhdpi" is tried before "-xhdpi".
		int density = Utils.getDensity();
		if (density > 480) {
			qualifiers_res = perfect_qualifiers_xxxhdpi;
		} else if (density > 320) {
			qualifiers_res = perfect_qualifiers_xxhdpi;
		} else if (density > 240) {
			qualifiers_res = perfect_qualifiers_xhdpi;
		} else if (density > 160) {
			qualifiers_res = perfect_qualifiers_hdpi;
		} else {
			qualifiers_res = perfect_qualifiers_mdpi;
		}

		// look for the best match for the current density, else take the first resource
		String perfect_resource = null;
		// Qualifiers are tried in preference order, and for each one the first resource in list
		// order carrying it is taken.
		for (String perfect_qualifier : qualifiers_res) {
			for (Object resource : resources) {
				if (((String) resource).contains(perfect_qualifier)) {
					perfect_resource = (String) resource;
					break;
				}
			}
			if (perfect_resource != null) {
				break;
			}
		}
		
		if (perfect_resource != null) {
			return realUrl(perfect_resource, base_url);
		} else {
			return realUrl((String) resources.get(0), base_url);
		}
	}
	
	/**
	 * currentDensity stays 0 until getDensity fills it together with densityScale. Both then stay
	 * fixed for the process.
	 */
	private static int currentDensity = 0;
	private static Float densityScale = null;

	/**
	 * Returns the raw densityDpi and records densityScale as its ratio to the nearest standard
	 * bucket at or above it. Example: 420 dpi rounds up to the 480 bucket, so the scale is 0.875,
	 * while exactly 320 dpi gives 1.0.
	 */
	public static int getDensity() {
		if (currentDensity == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			TroposphereActivity.context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			Utils.currentDensity = metrics.densityDpi;
			int density = Utils.currentDensity;
			float finalDensity;
			if (density > 480) { // 640
				finalDensity = 640;
			} else if (density > 320) { // 480
				finalDensity = 480;
			} else if (density > 240) { // 320
				finalDensity = 320;
			} else if (density > 160) { // 240
				finalDensity = 240;
			} else { // 160
				finalDensity = 160;
			}
			Utils.densityScale = density / finalDensity;
		}
		return currentDensity;
	}
	
	/**
	 * Calls getDensity when needed, because the scale is only set there.
	 */
	public static float getDensityScale() {
		if (densityScale == null) {
		    getDensity();
		}
		return densityScale;
	}

	/**
	 * Scales the bitmap by densityScale on both axes with filtering. Example: at scale 0.875, a
	 * 200-pixel-wide image comes out 175 pixels wide.
	 */
	public static Bitmap scaleBitmapToDensity(Bitmap bitmap) {
		if (densityScale == null) {
			getDensity();
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float scaleWidth = densityScale;
		float scaleHeight = densityScale;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
	
	/**
	 * Maps "center", "right" and "left". Null or any other value gives left.
	 */
	static public int getGravity(String alignment) {
		int result = Gravity.LEFT;
		if (alignment != null) {
			switch (alignment) {
			case "center":
				result = Gravity.CENTER_HORIZONTAL;
				break;
			case "right":
				result = Gravity.RIGHT;
				break;
			case "left":
				result = Gravity.LEFT;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Accepts an integer followed by "dpx", with spaces allowed before the suffix, so "12dpx"
	 * gives dp2px(12). A decimal like "1.5dpx", a missing suffix or null gives 0.
	 */
	public static int dpxString2px(String dpxString) {
		int result = 0;
		if (dpxString != null && dpxString.endsWith("dpx")) {
			String numberLength = dpxString.substring(0, dpxString.length() - 3).trim();
			try {
				result = Utils.dp2px(Integer.parseInt(numberLength));
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}
	
	/**
	 * Reads the whole stream, which readDataFromStream closes, decodes it with the platform
	 * default charset and trims whitespace.
	 */
	public static String getStringFromResponse(InputStream dataStream) throws IOException {
		byte[] data = Utils.readDataFromStream(dataStream);
		String result = null;
		if (data != null) {
			result = new String(data).trim();
		}
		return result;
	}
	
	/**
	 * A body starting with '[' is parsed as an array and anything else as an object. A parse
	 * failure gives null.
	 */
	public static Object getJsonFromResponse(InputStream dataStream) throws IOException {
		Object result = null;
		String data = Utils.getStringFromResponse(dataStream);

		if (data != null) {
			try {
				if (data.startsWith("[")) {
					result = new JSONArray(data);
				} else {
					result = new JSONObject(data);
				}
			} catch (JSONException e) {
			}
		}
		return result;
	}
	
	/**
	 * Only an object result is returned. Arrays and parse failures give null.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getMapFromJsonResponse(InputStream dataStream) throws IOException {
		Object data = Utils.getJsonFromResponse(dataStream);
		if (data instanceof JSONObject) {
			data = (JSONObject) data;
		} else {
			data = null;
		}
		return (HashMap<String, Object>) data;
	}
	
	/**
	 * Returns everything after the first '#', possibly empty, or null if there is no '#'. Unlike
	 * removeFragment, this uses the first '#'.
	 */
	public static String getFragment(String url) {
		String result = null;
		int index = url.indexOf('#');
		if (index >= 0) {
			result = url.substring(index + 1);
		}
		return result;
	}
	
	/**
	 * Like getFragment, but stops before a '?' that follows the '#': "page#sec?x=1" gives "sec".
	 */
	public static String getFragmentWithoutParams(String url) {
		String result = null;
		int index = url.indexOf('#');
		if (index >= 0) {
			int paramsIndex = url.indexOf('?', index);
			if (paramsIndex > 0) {
				result = url.substring(index + 1, paramsIndex);
			} else {
				result = url.substring(index + 1);
			}
		}
		return result;
	}
	
	/**
	 * Turns each %XX hex escape into one char and keeps everything else. A '%' without two valid
	 * hex digits after it stays as it is. Example: "a%20b" becomes "a b".
	 */
	public static String unifyPath(String path) {
		StringBuilder unified = new StringBuilder();
		int length = path.length();
		for (int i = 0; i < length; i++) {
			char ch = path.charAt(i);
			// decode percent-escaped characters
			if (ch == '%' && i < length - 2) {
				try {
					ch = (char) Integer.parseInt(path.substring(i + 1, i + 3), 16);
					i += 2;
				} catch (NumberFormatException e) { }
			}
			unified.append(ch);
		}
		return unified.toString();
	}
	
	/**
	 * Uses the MongoDB JSON serializer to escape the text as a JSON string literal, then strips
	 * the surrounding quotes. The result can go between quotes in JSON text. Null or empty gives
	 * "".
	 */
	public static String encodeString2JSON(String string) {
		String result;
		if (string == null || string.length() == 0) {
			result = "";
		} else {
			result = JSON.serialize(string);
			result = result.substring(1, result.length() - 1);
		}
		return result;
	}
	
	/**
	 * Passes alternating keys and values to the varargs JSONObject constructor, the same form used
	 * for the progress objects further down.
	 */
	public static JSONObject mapFromArray(Object... array) {
		return new JSONObject(array);
	}

	/**
	 * A single shared DisplayMetrics instance. Each getMetrix call refreshes it in place, so a
	 * reference a caller keeps changes after later calls.
	 */
	private static DisplayMetrics metrix = null;

	public static DisplayMetrics getMetrix() {
		if (metrix == null) {
			metrix = new DisplayMetrics();
		}
		TroposphereActivity.context.getWindowManager().getDefaultDisplay().getMetrics(metrix);
		return metrix;
	}
	
	/**
	 * Sets google_ads.tags.cc in the environment to the current country code. If the tags object
	 * is missing, it is created under a new google_ads entry.
	 */
	static public void refreshCountryCode() {
		Environment env = Environment.getInstance();
		JSONObject ad_tags = env.searchJSONObject("google_ads.tags");
		if (ad_tags == null) {
			ad_tags = new JSONObject();
			JSONObject googleAds = new JSONObject();
			googleAds.put("tags", ad_tags);
			env.put("google_ads", googleAds);
		}
		ad_tags.put("cc", Utils.getUserCountryCode());
	}
	
	static public boolean isAmazonDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("amazon");
	}
	
	/**
	 * Draws a 1-pixel-wide strip meant to be stretched. The whole height is filled with the color
	 * brightened by 0.01, then the top half is drawn over with a gradient from +0.3 to +0.1. A
	 * non-positive height defaults to 44dp. Example: a height of 88 puts the gradient on rows 0 to
	 * 43.
	 */
	public static Drawable getGlossyBackground(int color, int height) {
		height = height <= 0 ? Utils.dp2px(44) : height;
		Bitmap bitmap = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Utils.getBrighterColor(color, 0.01f));
		canvas.drawRect(new Rect(0, 0, 1, height), paint);
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Utils.getBrighterColor(color, 0.3f), Utils.getBrighterColor(color, 0.1f) });
		// highlight
		gradient.setCornerRadius(0f);
		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradient.setBounds(0, 0, 1, height >> 1);
		gradient.draw(canvas);
		return new BitmapDrawable(TroposphereActivity.getActivity().getResources(), bitmap);
	}
	
	/**
	 * Adds change to the HSV value component. Alpha is dropped, so the result is opaque. Example:
	 * a value of 0.5 with change 0.3 becomes 0.8.
	 */
	public static int getBrighterColor(int color, float change) {
		// Convert to HSV and brighten
		int r = (0xFF0000 & color) >> 16;
		int g = (0x00FF00 & color) >> 8;
		int b = (0x0000FF & color);
		float[] hsb = new float[3];
		Color.RGBToHSV(r, g, b, hsb);
		hsb[2] += change;

		return Color.HSVToColor(hsb);
	}
	
	/**
	 * Unless params has no_process, sets state.value from the raw response by content type. Image
	 * types become a drawable, text types a string, and exact application/json or any other type
	 * containing json a parsed JSON value. The text branch comes first, so "text/json" stays a
	 * string. Without data or a content type, state.value is left alone.
	 */
	public static void processResponse(AsynchronousController.AsyncState state) {
		if (state.params == null || !state.params.containsKey("no_process")) {
			if (state.response.getData() != null) {
				String contentTypeHeader = state.response.getContentType();
				if (contentTypeHeader != null) {
					// if can infer from content type
					if (contentTypeHeader.startsWith("image/")) {
						state.value = Utils.getDrawable(state.response, state.params);
					} else if (contentTypeHeader.equals("application/json")) {
						// all json goes here. we will parse it and return
						String value = new String(state.response.getData());
						JSONTokener tokener = new JSONTokener(value);
						// Unlike the looser json branch below, this branch catches no exception.
						state.value = tokener.nextValue();
					} else if (contentTypeHeader.startsWith("text/")) {
						state.value = state.response.getStringValue();
					} else if (contentTypeHeader.contains("json"))	{
						try {
							String value = new String(state.response.getData());
							JSONTokener tokener = new JSONTokener(value);
							state.value = tokener.nextValue();
						} catch (Exception e) { }
					}
				}
			}
		}
	}
	
	/**
	 * Returns the trimmed value of a header from a block of "Name: value" lines, or null. key must
	 * be lowercase, because the header's characters are lowercased before comparing. Example: for
	 * "Content-Type: text/html\r\n" and "content-type", the value starts after the colon with
	 * leading spaces and the trailing \r trimmed, giving "text/html".
	 */
	public static String getHeader(String headers, String key) {
		String result = null;
		if (headers != null && key.length() <= headers.length()) {
			int index = indexOf(headers, key);
			int keyLength = key.length();

			if (index >= 0) {
				int endIndex = headers.indexOf('\n', index);
				if (endIndex < 0) {
					endIndex = headers.length();
				}
				// Skips the name and the colon that indexOf has already checked.
				int indexStart = index + keyLength + 1;
				while (indexStart < endIndex && Character.isWhitespace(headers.charAt(indexStart))) {
					indexStart++;
				}
				while ((endIndex > indexStart && Character.isWhitespace(headers.charAt(endIndex - 1)))) {
					endIndex--;
				}
				result = headers.substring(indexStart, endIndex);
			}
		}
		return result;
	}
	
	// finds a header name at the start of a line, followed by a colon; header characters are compared lowercased
	private static int indexOf(String headers, String key) {
		// The scan jumps to each next occurrence of the key's first character. It accepts a
		// position only when that position begins a line and the rest of the key plus a colon
		// follow.
		char c = key.charAt(0);
		int max = headers.length() - key.length() + 1;
		for (int i = 0; i <= max; i++) {
			/* Look for first character. */
			if (lower(headers, i) != c) {
				while (++i <= max && lower(headers, i) != c);
			}
			char prev = i == 0 ? '\n' : headers.charAt(i - 1);
			/* Found first character at a line start, now look at the rest of the key */
			if (i <= max && (prev == '\n' || prev == '\r')) {
				int j = i + 1;
				int end = j + key.length() - 1;
				for (int k = 1; j < end && lower(headers, j) == key.charAt(k); j++, k++);

				if (j == end) {
					/* Found whole string. */
					if (headers.charAt(j) == ':')
						return i;
				}
			}
		}
		return -1;
	}

	private static char lower(String v, int i) {
		char ch = v.charAt(i);
		return Character.toLowerCase(ch);
	}
	
	/**
	 * Font cache keyed by name only, shared for the process.
	 */
	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();
	
	public static Typeface getFont(String name) {
		return getFont(name, -1);
	}
	
	/**
	 * Looks for fonts/<name>.ttf in assets, else creates a system family by that name, bold when
	 * the name contains "bold". A style of 0 or more is applied on top. The result is cached by
	 * name alone, so a later call with the same name gets the first style. Null gives the default
	 * typeface.
	 */
	public static Typeface getFont(String name, int style) {
		Typeface font;
		if (name == null) {
			font = Typeface.DEFAULT;
		} else {
			font = typefaces.get(name);
			if (font == null) {
				AssetManager assets = TroposphereActivity.getActivity().getAssets();
				try {
					String fontAssetName = String.format("fonts/%s.ttf", name);
					// just to check if font exists
					assets.open(fontAssetName).close();
					font = Typeface.createFromAsset(assets, fontAssetName);
				} catch (NullPointerException | IOException e) {
				}
				if (font == null) {
					font = Typeface.create(name, name.toLowerCase().contains("bold") ? Typeface.BOLD : Typeface.NORMAL);
				}
				if (style >= 0) {
					font = Typeface.create(font, style);
				}
				typefaces.put(name, font);
			}
		}
		return font;
	}

	/**
	 * Sets a fresh copy of the drawable, so views do not share one drawable's state. Jelly Bean
	 * and later use setBackground, and older versions use setBackgroundDrawable.
	 */
	@SuppressLint("NewApi")
	public static void setBackground(View view, Drawable drawable) {
		if (view != null) {
			drawable = copyDrawable(drawable);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackground(drawable);
			} else {
				view.setBackgroundDrawable(drawable);
			}
		}
	}
	
	/**
	 * View animation has to run on the main thread, so a call from another thread is posted to the
	 * activity handler.
	 */
	public static void fadeInView(final View view) {
		if (view != null) {
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				Utils.uiFadeInView(view);
			} else {
				TroposphereActivity.handler.post(new Runnable() {
					@Override
					public void run() {
						Utils.uiFadeInView(view);
					}
				});
			}
		}
	}
	
	/**
	 * Fades from alpha 0.2, not 0, over 200 ms.
	 */
	private static void uiFadeInView(final View view) {
		LayoutAnimator.getFadeAnimator(view, 0.2f, 1.0f).setDuration(200);
	}
	
	/**
	 * Same thread rule as fadeInView. The view is also hidden when the fade ends.
	 */
	public static void fadeOutView(final View view) {
		if (view != null) {
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				Utils.uiFadeOutView(view, true);
			} else {
				TroposphereActivity.handler.post(new Runnable() {
					@Override
					public void run() {
						Utils.uiFadeOutView(view, true);
					}
				});
			}
		}
	}
	
	/**
	 * Fades from 1.0 to 0.2 over 200 ms, then sets the view to GONE when hide is set.
	 */
	private static void uiFadeOutView(final View view, final boolean hide) {
		LayoutAnimator.getFadeAnimator(view, 1.0f, 0.2f).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (hide) {
					view.setVisibility(View.GONE);
				}
				// The listener is cleared on the view's animator, so later animations there do not
				// also hide the view.
				view.animate().setListener(null);
			}
		});
	}
	
	/**
	 * Returns a new instance from the drawable's constant state when it has one, else the same
	 * object.
	 */
	public static Drawable copyDrawable(Drawable d) {
		Drawable result = d;
		if (d == null) {
			result = null;
		} else if (d.getConstantState() != null) {
			result = d.getConstantState().newDrawable();
		}
		return result;
	}
	
	/**
	 * Reads transition.type from the response state. The stored value must already be a
	 * TRANSITION_TYPE, or the cast fails.
	 */
	public static LayoutManager.TRANSITION_TYPE getTransitionType(CacheResponse response) {
		return (LayoutManager.TRANSITION_TYPE) response.state.search("transition.type");
	}
	
	/**
	 * Stores region in the url_rewrite config, creating that section if absent, and reports it to
	 * the device data manager. It then drops the cached patterns, so realUrl starts replacing
	 * $region with the new value.
	 */
	public static void setRegion(String region) {
		JSONObject patterns = (JSONObject) Config.opt("url_rewrite");
		if (patterns == null) {
			patterns = new JSONObject();
			Config.getAsMap().put("url_rewrite", patterns);
		}
		patterns.put("region", region);
		DeviceDataManager.getInstance().send(new JSONObject("region", region));
		configPatterns = null;
	}
	
	/**
	 * Falls back to the current time when the package cannot be found.
	 */
	public static long getFirstInstallationTime() {
		TroposphereActivity activity = TroposphereActivity.getActivity();
		long first_isntall_time;
		String pkg = activity.getPackageName();
		try {
			PackageManager pkgManager = activity.getPackageManager();
			PackageInfo packageInfo = pkgManager.getPackageInfo(pkg, 0);
			first_isntall_time = packageInfo.firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			first_isntall_time = System.currentTimeMillis();
		}
		return first_isntall_time;
	}

	/**
	 * All eight corner radii equal size, so a square with side 2 * size draws as a circle in the
	 * given color.
	 */
	public static Drawable getBadgeDrawable(int color, int size) {
		float[] radius = new float[] { size, size, size, size, size, size, size, size, };
		ShapeDrawable circle = new ShapeDrawable(new RoundRectShape(radius, null, null));
		circle.getPaint().setColor(color);
		return circle;
	}
	
	/**
	 * Link span that colors links with the font's text color and sets underlining from a flag. It
	 * also pads the line box of lines that share the first measured top.
	 */
	public static class URLSpanNoUnderline extends URLSpan implements LineHeightSpan {

		private final boolean underline;
		private final Font fieldLinkFont;

		private final int spacing;
		private final UrlSpanValidator sv;

		/**
		 * spacing is in dp, and half of it in pixels goes on each side. Example: 8dp at 320 dpi is
		 * 16 pixels, so 8 are added above and 8 below.
		 */
		public URLSpanNoUnderline(String url, boolean underline, int spacing, Font fieldLinkFont, UrlSpanValidator sv) {
			super(url);
			this.underline = underline;
			this.fieldLinkFont = fieldLinkFont;
			this.sv = sv;
			this.spacing = Utils.dp2px(spacing) / 2;
		}

		@Override
		public void updateDrawState(@NonNull TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(fieldLinkFont.getTextColor());
			ds.setUnderlineText(underline);
		}

		/**
		 * The shared validator records the top of the first line measured. Only lines reporting
		 * that same top get the extra spacing on top, ascent, bottom and descent.
		 */
		@Override
		public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
			if (sv.top == null) {
				sv.top = fm.top;
			}
			if (sv.top == fm.top) {
				fm.top -= spacing;
				fm.ascent -= spacing;
				fm.bottom += spacing;
				fm.descent += spacing;
			}
		}
	}

	/**
	 * Mutable holder shared by every span created in one styleUrls call, so those spans agree on
	 * which line top to pad.
	 */
	public static final class UrlSpanValidator {
		public Integer top;
	}

	/**
	 * Replaces each URLSpan in the text with a URLSpanNoUnderline over the same range.
	 * shouldApplyBackgroundColor is passed as the underline flag. Returns true when at least one
	 * link was restyled.
	 */
	public static boolean styleUrls(Spannable s, TextView textView, int spacing, Font fontToStyleWith, boolean shouldApplyBackgroundColor) {
		boolean result = false;
		URLSpan[] spanUrls = s.getSpans(0, s.length(), URLSpan.class);

		if (spanUrls != null && spanUrls.length != 0) {
			UrlSpanValidator sv = new UrlSpanValidator();
			for (URLSpan span : spanUrls) {
				int start = s.getSpanStart(span);
				int end = s.getSpanEnd(span);
				s.removeSpan(span);
				span = new URLSpanNoUnderline(span.getURL(), shouldApplyBackgroundColor, spacing, fontToStyleWith, sv);
				s.setSpan(span, start, end, 0);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Uses ANDROID_ID unless it is null or equals the one listed value. In that case a random UUID
	 * is stored in the device preferences on first use and returned on every later call.
	 */
	public static String getVendorId() {
		TroposphereActivity activity = TroposphereActivity.getActivity();
		String device_uid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (device_uid == null || device_uid.equals("9774d56d682e549c")) {
			SharedPreferences prefs = activity.getSharedPreferences("device", Context.MODE_PRIVATE);
			device_uid = prefs.getString("identifier", null);
			if (device_uid == null) {
				device_uid = UUID.randomUUID().toString();
				prefs.edit().putString("identifier", device_uid).apply();
			}
		}
		return device_uid;
	}
	
	/**
	 * On each broadcast it receives, asks the environment to refresh its internet state, but only
	 * while an activity exists.
	 */
	public static class ConnectivityListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			TroposphereActivity activity = TroposphereActivity.getActivity();
			if (activity != null) {
				Environment.getInstance().refreshInternetState();
			}
		}		
	}
	
	/**
	 * Maps ScaleAspectFit to CENTER_INSIDE and ScaleToFill to FIT_XY. Null, ScaleAspectFill and
	 * anything else give CENTER_CROP.
	 */
	public static ImageView.ScaleType getScaleType(String scale_type) {
		ImageView.ScaleType result;
		if (scale_type == null || scale_type.equals("ScaleAspectFill")) {
			result = ImageView.ScaleType.CENTER_CROP;
		} else if (scale_type.equals(("ScaleAspectFit"))) {
			result = ImageView.ScaleType.CENTER_INSIDE;
		} else if (scale_type.equals("ScaleToFill")) {
			result = ImageView.ScaleType.FIT_XY;
		} else {
			result = ImageView.ScaleType.CENTER_CROP;
		}
		return result;
	}
	
	public static boolean isUiThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Form-encodes as UTF-8. Null passes through, and decode below works the same way in reverse.
	 */
	public static String encode(String val) {
		if (val == null) {
			val = null;
		} else {
			try {
				val = URLEncoder.encode(val, "utf-8");
			} catch (UnsupportedEncodingException e) { }			
		}
		return val;
	}
	
	public static String decode(String val) {
		if (val == null) {
			val = null;
		} else {
			try {
				val = URLDecoder.decode(val, "utf-8");
			} catch (UnsupportedEncodingException e) { }
		}
		return val;
	}
	
	/**
	 * Reads the goal stored under persist.mycme_goal.<raw user id>. It sums credits from courses
	 * whose ExamDate lies strictly between the goal's start and end. Reaching the goal posts
	 * mycme_goal.success, and a past end date posts mycme_goal.fail; either one marks the goal
	 * expired and persists it. Returns null when no goal is stored.
	 */
	public static JSONObject getMyCmeGoalProgress(JSONArray courses) {
		if (courses == null) {
			courses = new JSONArray();
		}
		JSONObject result = null;
		String env_keypath = String.format("persist.mycme_goal.%s", Utils.getUserId(false));
		JSONObject goalSettings = (JSONObject) Environment.getInstance().search(env_keypath);
		if (goalSettings != null) {
			long start_date = goalSettings.getLong("start_date");
			long end_date = goalSettings.getLong("end_date");
			// pick up all courses taken in the time range and sum them up.
			float cme_completed = 0;
			for (int i = 0; i < courses.size(); i++) {
				JSONObject course = courses.getJSONObject(i);
				long exam_date = course.getLong("ExamDate");
				if (exam_date > start_date && exam_date < end_date) {
					Number credits = (Number) course.search("Credit.Credits");
					if (credits != null) {
						cme_completed += credits.floatValue();
					}
				}
			}
			// Dates are Unix seconds. Remaining days are the whole days left plus one: 90000
			// seconds left is 1 whole day, giving 2.
			long current_date = System.currentTimeMillis() / 1000L;
			long remaining_days;
			if (end_date > current_date) {
				remaining_days = (end_date - current_date) / (24 * 60 * 60) + 1;
			} else {
				remaining_days = 0;
			}
			float cme_goal = (float) goalSettings.optDouble("goal", 0);
			if (cme_completed >= cme_goal) {				
				NotificationCenter.postNotification("mycme_goal.success");
				goalSettings.put("is_expired", true);
				Environment.getInstance().persist(goalSettings.toString());
			} else if (end_date < current_date) {
				NotificationCenter.postNotification("mycme_goal.fail");
				goalSettings.put("is_expired", true);
				Environment.getInstance().persist(goalSettings.toString());
			}
			// Credits are capped at the goal, so the percentage is at most 100. Example: 12 of 20
			// credits gives 60.
			cme_completed = Math.min(cme_completed, (float) cme_goal);
			Integer completion_percent = (int) (100 * cme_completed / cme_goal);
			result = new JSONObject(
				"ProgressAmount", completion_percent,
				"AchievedCredits", cme_completed,
				"TotalCredits", cme_goal,
				"RemainingDays", new JSONObject(
					"Amount", remaining_days,
					"IsPlural", remaining_days != 1
				)
			);
		}
		return result;
	}
	
	/**
	 * Reads the user's saved state for the course and returns progress as a percentage of
	 * content_length. A zero or missing progress counts as 0.5. Example: progress 4 of length 10
	 * gives 40. No stored state gives null, and a zero or missing length gives 0.
	 */
	public static Float getMyCmeCourseProgress(int courseId) {
		Float result = null;
		String userId = Utils.getUserId("anonymous");
		// Without a signed-in user, the path uses "anonymous".
		String url = String.format("http://localstorage/mycme/user/%s/course_state/%d.json", userId, courseId);
		byte[] data = Localstorage.get(url);
		
		if (data != null && data.length != 0) {
			JSONObject courseState = new JSONObject(data);
			Integer content_length = (Integer) courseState.get("content_length");
			if (content_length != null && content_length != 0) {
				Number progress = (Number) courseState.get("progress");
				if (progress == null || progress.floatValue() == 0.f) {
					progress = 0.5f;
				}
				result = 100 * progress.floatValue() / content_length.floatValue();
			} else {
				result = 0f;
			}
		}
		return result;
	}
	
	public static JSONArray processMyCMECoursesList(JSONArray courses, boolean removeExpired) {
		return Utils.processMyCMECoursesList(courses, removeExpired, true);
	}
	
	/**
	 * Filters courses in order, skipping those not offered in the user's country, not for this
	 * app, or past ExpirationDate when removeExpired is set. The rest are annotated by
	 * processCourse. When removeUnavailableForPurshace is set, paid courses that are neither
	 * purchased nor listed as available are also skipped. The input objects are changed in place
	 * and reused in the result.
	 */
	public static JSONArray processMyCMECoursesList(JSONArray courses, boolean removeExpired, boolean removeUnavailableForPurshace) {
		JSONArray result = new JSONArray();
		
		if (courses != null) {
			
			// country code to remove incorrect regions
			String countryCode = Utils.getUserCountryCode();
			long currentTime = System.currentTimeMillis() / 1000;
			
			JSONArray purchasedCourses = (JSONArray) Environment.getInstance().search("haymarket_login.paid_activity_ids");
			
			// ids of available activities, may be null
			ArrayList<Integer> availableActivities = Environment.getInstance().search("persist.store.available_activities", null);
	
			for (int i = 0; i < courses.size(); i++) {
				JSONObject course = courses.getJSONObject(i);
	
				JSONArray countries = course.optJSONArray("CountryCodes");
				if (countries != null && !countries.contains(countryCode)) {
					// this course not applicable in this country
					continue;
				}

				if (!course.optBoolean("IsForApp", true)) {
					// this course is not allowed in current application
					continue;
				}
				
				// A missing ExpirationDate defaults to now, which counts as not expired.
				long expiration_date = course.optLong("ExpirationDate", currentTime);
				boolean is_expired = currentTime > expiration_date;
				
				if (is_expired && removeExpired) {
					continue;
				}
	
				Utils.processCourse(course, purchasedCourses);
	
				if (removeUnavailableForPurshace && course.optBoolean("IsPaidActivity")) {
					boolean isPurchased = course.optBoolean("IsPurchased");
					// let through only courses that are unlocked or purchased
					if (!isPurchased && (availableActivities == null || !availableActivities.contains(course.getInt("Id")))) {
						continue;
					}
				}
				result.add(course);
			}
		}
		return result;
	}
	
	public static void processMyCMECourse(JSONObject course) {
		JSONArray purchasedCourses = (JSONArray) Environment.getInstance().search("haymarket_login.paid_activity_ids");
		processCourse(course, purchasedCourses);
	}
	
	/**
	 * Adds Progress.Amount when local course state exists. IsExpired comes from ExpirationDate,
	 * else Overview.ExpirationDate, compared with the current Unix time. IsPurchased is whether Id
	 * is in purchasedCourses, and false when that list is null.
	 */
	public static void processCourse(JSONObject course, JSONArray purchasedCourses) {
		
		int course_id = course.getInt("Id");
		Number progress = Utils.getMyCmeCourseProgress(course_id);
		if (progress != null) {
			course.put("Progress", new JSONObject("Amount", progress));
		}
		
		int unix_now = (int) (System.currentTimeMillis() / 1000);
		Integer expiration_time = course.searchInt("ExpirationDate");
		if (expiration_time == null) {
			expiration_time = course.searchInt("Overview.ExpirationDate");
		}
		boolean is_expired = expiration_time != null && unix_now > expiration_time;
		
		course.put("IsExpired", is_expired);
		if (purchasedCourses == null) {
			course.put("IsPurchased", false);
		} else {
			course.put("IsPurchased", purchasedCourses.contains(course_id));
		}
	}
	
	/**
	 * Puts the delimiter only between elements: [1, 2, 3] with "," gives "1,2,3".
	 */
	public static String join(Collection<?> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (Object data : s) {
	    	if (builder.length() > 0) {
	    		builder.append(delimiter);
	    	}
            builder.append(data);
        }
        return builder.toString();
	}
	
	/**
	 * "/a/b/c.png" gives "c.png". split ignores a trailing slash, so "/a/b/" gives "b", and "/"
	 * gives null.
	 */
	public static String getLastPathComponent(URI uri) {
        String[] pathComponents = uri.getPath().split("/");
        String lastComponent;
        if (pathComponents.length > 0) {
        	lastComponent = pathComponents[pathComponents.length - 1];
        } else {
        	lastComponent = null;
        }
        
        return lastComponent;
	}

	/**
	 * Returns the first declared activity whose class name starts with the package name, or null
	 * if none does.
	 */
	public static String getMainActivityName(Context context) throws PackageManager.NameNotFoundException {
		String activityName = null;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		PackageInfo packageInfo = pm.getPackageInfo(packageName,
				PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			ActivityInfo[] activities = packageInfo.activities;
			if (activities != null) {
				for (ActivityInfo info : activities) {
					if (info.name != null
							&& info.name.startsWith(packageName)) {
						activityName = info.name;
						break;
					}
				}
			}
		}
		return activityName;

	}
	
	/**
	 * Falls back to TroposphereActivity when the name cannot be found or loaded, including when
	 * the lookup returns null.
	 */
	public static Class getMainActivityClass(Context context) {
		Class cls = null;
		try {
			String mainActivityName = getMainActivityName(context);
			cls = Class.forName(mainActivityName);
		} catch (Exception e) {
			// unable to find main activity. Using TroposphereActivity as factory main activity
			cls = TroposphereActivity.class;
		}
		return cls;
	}
	
	/**
	 * Flattens the Activities arrays of every order in OrderHistory, keeping only app activities
	 * and the first entry for each ActivityId. A kept activity gets ExpirationDateFormatted when
	 * its ExpirationDate, in seconds, is positive. The objects are changed in place.
	 */
	static public JSONArray getPaidActivities(JSONObject userData) {
		JSONArray result = new JSONArray();
		if (userData != null) {
			JSONArray paidActivities = userData.optJSONArray("OrderHistory");
			if (paidActivities != null) {
				TreeSet<Integer> existing = new TreeSet<Integer>();
				for (JSONObject paidActivity : paidActivities.toJSONList()) {
					JSONArray activities = paidActivity.optJSONArray("Activities");
					if (activities != null) {
						for (JSONObject activity: activities.toJSONList()) {
							if (activity.optBoolean("IsForApp", true)) {
								boolean added = existing.add(activity.optInt("ActivityId"));
								if (added) {
									long expirationDate = activity.optLong("ExpirationDate", -1);
									if (expirationDate > 0) {
										activity.put("ExpirationDateFormatted", Utils.formatDate(expirationDate * 1000));
									}
									result.add(activity);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	static public JSONArray activitiesToIds(JSONArray paidActivities) {
		JSONArray result = new JSONArray();
		for (JSONObject paidActivity: paidActivities.toJSONList()) {
			result.add(paidActivity.optInt("ActivityId"));
		}
		return result;
	}
	
	/**
	 * Returns milliseconds. The persisted last update date is in seconds and is multiplied by
	 * 1000; when it is missing or not positive, first_run is returned as stored.
	 */
	static public long getLastUpdateTime() {
		Number res = Environment.getInstance().search("persist.background_update.last_update_date", null);
		if (res != null && res.longValue() > 0) {
			return res.longValue() * 1000;
		} else {
			return (long) Environment.getInstance().get("first_run");
		}
	}
	
	/**
	 * Example: "a.b.c" with value v gives {a: {b: {c: v}}}.
	 */
	static public JSONObject createDictFromPath(String key, Object objectToSave) {
		JSONObject returnValue = new JSONObject();
		JSONObject map = returnValue;
		String[] components = key.split("\\.");
		for (int i = 0; i < components.length; i++) {
			String component = components[i];
			if (i == components.length - 1) {
				map.put(component, objectToSave);
			} else {
				JSONObject newMap = new JSONObject();
				map.put(component, newMap);
				map = newMap;
			}
		}
		return returnValue;
	}
	
	/**
	 * Returns only the path of a URL that parses, or the input unchanged when it does not parse.
	 */
	public static String getPath(String url) {
		String path = url;
		try {
			URI uri = new URI(url);
			path = uri.getPath();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	/**
	 * Looks up the raw query value and URL-decodes it. A missing parameter gives null.
	 */
	public static String decodeParamFromUrl(String source, String param) {
		HashMap<String, String> params = Utils.parseParameters(source);
		String representation = params.get(param);
		return Utils.decode(representation);
	}
	
	/**
	 * Shared formatter that gives an English month abbreviation, a two-digit day and a four-digit
	 * year.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
	
	/**
	 * time is in milliseconds.
	 */
	public static String formatDate(long time) {
		return dateFormat.format(new Date(time));
	}
	
	public static String formatDate(Date date) {
		return dateFormat.format(date);		
	}
	
	/**
	 * Checks whether any of the build fingerprint, model, manufacturer, brand/device or product
	 * strings matches one of the listed emulator markers.
	 */
	public static boolean isRunningOnEmulator() {
		  return Build.FINGERPRINT.startsWith("generic")
		      || Build.FINGERPRINT.startsWith("unknown")
		      || Build.MODEL.contains("google_sdk")
		      || Build.MODEL.contains("Emulator")
		      || Build.MODEL.contains("Android SDK built for x86")
		      || Build.MANUFACTURER.contains("Genymotion")
		      || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
		      || "google_sdk".equals(Build.PRODUCT);
		}
	
	/**
	 * True when the system reports a non-empty installer package name. Any error counts as false.
	 */
	public static boolean isStoreVersion(Context context) {
		boolean ret = false;
		try {
			String installer = context.getPackageManager().getInstallerPackageName(
					context.getPackageName());
			ret = !TextUtils.isEmpty(installer);
		} catch (Throwable e) { }

		return ret;
	}
}
