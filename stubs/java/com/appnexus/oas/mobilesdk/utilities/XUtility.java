package com.appnexus.oas.mobilesdk.utilities;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.appnexus.oas.mobilesdk.model.LinearAdModel;
import com.appnexus.oas.mobilesdk.model.TrackingModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XUtility {
	private static final String TAG = "XUtility";
	private static final Map<String, String> LOCAL_STRINGS = new HashMap<String, String>();

	static {
		LOCAL_STRINGS.put("STRING_ACTION_POPUP_MSG", "Do you want to save this picture?");
		LOCAL_STRINGS.put("STRING_YES_BTN", "Yes");
		LOCAL_STRINGS.put("STRING_NO_BTN", "No");
	}

	/** Pixels for a size given in dp. */
	public static int getSizeInDP(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** dp for a size given in pixels. */
	public static int getPixelSize(Context context, int px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * The URL of the widest media file not wider than width, or of the narrowest one when all are
	 * wider; null for no files.
	 */
	public static String getVASTVideoURL(List<LinearAdModel.MediaFileModel> mediaFiles, int width) {
		LinearAdModel.MediaFileModel fitting = null;
		LinearAdModel.MediaFileModel narrowest = null;
		for (LinearAdModel.MediaFileModel file : mediaFiles) {
			if (file.getWidth() <= width && (fitting == null || file.getWidth() > fitting.getWidth())) {
				fitting = file;
			}
			if (narrowest == null || file.getWidth() < narrowest.getWidth()) {
				narrowest = file;
			}
		}
		LinearAdModel.MediaFileModel best = fitting != null ? fitting : narrowest;
		return best != null ? best.getURL() : null;
	}

	/** The URLs of the tracking entries whose event equals the given one, ignoring case. */
	public static List<String> getVastEventURLList(ArrayList<TrackingModel> trackingEvents, String event) {
		List<String> urls = new ArrayList<String>();
		for (TrackingModel tracking : trackingEvents) {
			if (event.equalsIgnoreCase(tracking.getEvent())) {
				urls.add(tracking.getURL());
			}
		}
		return urls;
	}

	/** Seconds as "mm:ss"; below zero counts as zero. */
	public static String convertIntToHHSS(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	public static String getUserAgent(Context context) {
		if (Build.VERSION.SDK_INT >= 17) {
			return WebSettings.getDefaultUserAgent(context);
		}
		return System.getProperty("http.agent");
	}

	public static String getLocal(String key) {
		String text = LOCAL_STRINGS.get(key);
		return text != null ? text : key;
	}

	/**
	 * Copies a resource of the class path to a file of that name in the app's files directory and
	 * returns the file's path, or null when the resource is missing or cannot be copied.
	 */
	public static String copyTextFromJarIntoAssetDir(Context context, String fileName, String jarPath) {
		InputStream in = XUtility.class.getResourceAsStream(jarPath);
		if (in == null) {
			XLogUtil.e(TAG, "Resource not found: " + jarPath);
			return null;
		}
		File file = new File(context.getFilesDir(), fileName);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			XLogUtil.e(TAG, "Copy of " + jarPath + " failed: " + e);
			return null;
		}
		return file.getAbsolutePath();
	}

	public static void evaluateJavascript(WebView webView, String js) {
		if (Build.VERSION.SDK_INT >= 19) {
			webView.evaluateJavascript(js, null);
		} else {
			webView.loadUrl("javascript:" + js);
		}
	}

	/** Downloads the picture at the given URL into the device's pictures. */
	public static class StorePicture extends AsyncTask<String, Void, String> {
		private final Context context;

		public StorePicture(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				InputStream in = new URL(urls[0]).openStream();
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				if (bitmap == null) {
					return null;
				}
				return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
						Uri.parse(urls[0]).getLastPathSegment(), null);
			} catch (Exception e) {
				XLogUtil.e(TAG, "StorePicture failed: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String savedUri) {
			Toast.makeText(context, savedUri != null ? "Picture saved" : "Picture could not be saved",
					Toast.LENGTH_SHORT).show();
		}
	}
}
