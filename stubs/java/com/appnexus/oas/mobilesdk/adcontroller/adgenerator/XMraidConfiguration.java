package com.appnexus.oas.mobilesdk.adcontroller.adgenerator;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.
// It passes the MRAID state to the creative as calls on its "mraid" object; sizes go in dp.

import android.content.Context;
import android.content.res.Configuration;

import com.appnexus.oas.mobilesdk.XAdView;
import com.appnexus.oas.mobilesdk.requestenrichment.XDeviceInformation;
import com.appnexus.oas.mobilesdk.utilities.XUtility;

import java.util.Locale;

import org.json.JSONObject;

public class XMraidConfiguration {

	public enum PLACEMENT_TYPES {
		INLINE, INTERSTITIAL
	}

	public enum CALENDAR_EVENT_PARAMETERS {
		DESCRIPTION, LOCATION, START, END, SUMMARY
	}

	public enum MRAID_STATES {
		DEFAULT, EXPANDED, RESIZED, HIDDEN
	}

	public enum MRAID_EXPAND_PROPERTIES {
		WIDTH, HEIGHT, USE_CUSTOM_CLOSE
	}

	public enum RESIZE_PROPERTIES {
		WIDTH, HEIGHT
	}

	public enum ORIENTATION_PROPERTIES {
		ALLOW_ORIENTATION_CHANGE, FORCE_ORIENTATION
	}

	public enum FEATURES {
		SMS, TEL, CALENDAR, STORE_PICTURE, INLINE_VIDEO
	}

	private final XAdView adView;
	private final XMraidWebView webView;
	private final PLACEMENT_TYPES placementType;

	public XMraidConfiguration(XAdView adView, XMraidWebView webView, PLACEMENT_TYPES placementType) {
		this.adView = adView;
		this.webView = webView;
		this.placementType = placementType;
	}

	public static String get_CALENDAR_EVENT_PARAMETERS_name(CALENDAR_EVENT_PARAMETERS parameter) {
		return parameter.name().toLowerCase(Locale.US);
	}

	public static String getExpandProperties(MRAID_EXPAND_PROPERTIES property) {
		return property == MRAID_EXPAND_PROPERTIES.USE_CUSTOM_CLOSE ? "useCustomClose"
				: property.name().toLowerCase(Locale.US);
	}

	public static String getResizeProperties(RESIZE_PROPERTIES property) {
		return property.name().toLowerCase(Locale.US);
	}

	public static String getOrientationProperties(ORIENTATION_PROPERTIES property) {
		return property == ORIENTATION_PROPERTIES.ALLOW_ORIENTATION_CHANGE ? "allowOrientationChange"
				: "forceOrientation";
	}

	private static String featureName(FEATURES feature) {
		switch (feature) {
		case STORE_PICTURE:
			return "storePicture";
		case INLINE_VIDEO:
			return "inlineVideo";
		default:
			return feature.name().toLowerCase(Locale.US);
		}
	}

	private void call(String function, Object... args) {
		StringBuilder js = new StringBuilder("mraid.").append(function).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				js.append(',');
			}
			js.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
		}
		webView.injectJavaScript(js.append(");").toString());
	}

	private int dp(int px) {
		return XUtility.getPixelSize(adView.getContext(), px);
	}

	public void fireReadyEvent() {
		call("fireReadyEvent");
	}

	public void fireErrorEvent(String message, String action) {
		call("fireErrorEvent", message, action);
	}

	public void fireSizeChangeEvent(int width, int height) {
		call("fireSizeChangeEvent", dp(width), dp(height));
	}

	public void setState(MRAID_STATES state) {
		call("setState", state.name().toLowerCase(Locale.US));
	}

	public void setCurrentPosition(int x, int y, int width, int height) {
		call("setCurrentPosition", dp(x), dp(y), dp(width), dp(height));
	}

	public void setDefaultPosition(int x, int y, int width, int height) {
		call("setDefaultPosition", dp(x), dp(y), dp(width), dp(height));
	}

	public void setMaxScreenSize() {
		Context context = adView.getContext();
		call("setScreenSize", dp(XDeviceInformation.getScreenWidth(context)),
				dp(XDeviceInformation.getScreenHeight(context)));
		call("setMaxSize", dp(XDeviceInformation.getScreenLayoutWidth(context)),
				dp(XDeviceInformation.getScreenLayoutHeight(context)));
	}

	public void setPlacementType() {
		call("setPlacementType", placementType.name().toLowerCase(Locale.US));
	}

	public void setViewable(boolean viewable) {
		call("setViewable", viewable);
	}

	public void setDeviceFeatures(Context context) {
		XMraidDeviceFeatures features = new XMraidDeviceFeatures(context, webView);
		for (FEATURES feature : FEATURES.values()) {
			call("setSupports", featureName(feature), features.isSupported(feature));
		}
	}

	public void setOrientation(int orientation) {
		call("setOrientation", orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
	}
}
