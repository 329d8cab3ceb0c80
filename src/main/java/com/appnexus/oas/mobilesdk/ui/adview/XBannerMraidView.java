/*
 * Displays an MRAID ad creative in a WebView, either as an inline banner sized from its container
 * or as a full-screen interstitial, and carries out the creative's MRAID requests. The constructor
 * sizes the view, wraps the creative HTML with the mraid.js script tag and a fixed viewport
 * header, and loads it. The IMRAIDStateListener callbacks post their UI work to a Handler. That
 * work changes both this view's and adViewContainer's layout params and reports state, position
 * and size through getXMRAIDProperties(). The flags isExpanded and isResized, the parsed width and
 * height, and defaultWidth/defaultHeight are shared by these callbacks and decide whether a close
 * hides the ad or restores its default size. Opened URLs are routed by scheme to mail, SMS,
 * dialer, store or browser intents, and an IHandleClickToAction listener may take over each intent
 * before it is started.
 */
package com.appnexus.oas.mobilesdk.ui.adview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.appnexus.oas.mobilesdk.IAdClickListener;
import com.appnexus.oas.mobilesdk.IBannerAd;
import com.appnexus.oas.mobilesdk.IHandleClickToAction;
import com.appnexus.oas.mobilesdk.IReceiveAd;
import com.appnexus.oas.mobilesdk.XAdView;
import com.appnexus.oas.mobilesdk.adcontroller.adgenerator.XMraidConfiguration;
import com.appnexus.oas.mobilesdk.adcontroller.adgenerator.XMraidWebView;
import com.appnexus.oas.mobilesdk.configuration.XAdSlotConfiguration;
import com.appnexus.oas.mobilesdk.listeners.IMRAIDStateListener;
import com.appnexus.oas.mobilesdk.requestenrichment.XDeviceInformation;
import com.appnexus.oas.mobilesdk.ui.custom.XInAppBrowser;
import com.appnexus.oas.mobilesdk.ui.custom.XInAppBrowserMaterialDesign;
import com.appnexus.oas.mobilesdk.utilities.XConstant;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;
import com.appnexus.oas.mobilesdk.utilities.XUtility;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

/**
 * Acts as its own touch and gesture listener, so taps can be recorded in isClicked while every
 * touch still reaches the WebView.
 */
public class XBannerMraidView extends XMraidWebView implements IMRAIDStateListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener{
	/**
	 * Both constants go into the head through getInjectionHeaderCode: the viewport fixes the page
	 * width to the device width at scale 1 with user scaling off, and the style removes the body's
	 * default margin and padding so the creative starts at the view's top-left corner.
	 */
	private static final String defaultViewport = "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,user-scalable=no\"/>";
	private static final String defaultBody = "<style>body{margin: 0px; padding: 0px;}</style>";

	private String TAG = getClass().getSimpleName();
	/**
	 * Static, so the mraid.js copy made by setScriptPath is shared by every instance in the
	 * process.
	 */
	private static String scriptPath = null;
	private Handler handler;
	private Context context;
	private IBannerAd bannerAdEventsListener;
	private IAdClickListener adClickListener;
	private XAdSlotConfiguration xAdSlotConfiguration;
	private IReceiveAd adListener;
	private IHandleClickToAction adClickToActionListener;
	private XMraidConfiguration.PLACEMENT_TYPES placementType;
	/**
	 * Set by onExpand and onResize and cleared by setBackToDefaultState; onClose restores the
	 * default size when either is true and hides the ad when both are false.
	 */
	private boolean isExpanded, isResized;
	XMraidWebView xMraidWebView;
	XBannerMraidView xBannerMraidView;
	/**
	 * Set when a URL is handed to a browser; the next time the window becomes visible,
	 * onWindowVisibilityChanged reports onBrowserClose and clears it.
	 */
	private boolean isInBrowserLaunched = false;

	/**
	 * Last width and height read from expand or resize properties, already passed through
	 * getSizeInDP. Both fields are shared by expand and resize, so a property missing from a later
	 * list keeps the earlier value; a height of 0 makes expand use the full screen.
	 */
	private int width=0;
	private int height=0;
	/**
	 * Kept as the raw string from the expand properties; handleCustomClose compares it
	 * case-insensitively with "false".
	 */
	private String useCustomClose="false";
	/**
	 * Raw values from the orientation properties; the empty defaults make onOrientationChange
	 * choose sensor-driven orientation.
	 */
	private String allowOrientationChange= "";
	private String forceOrientation = "";
	private GestureDetectorCompat mDetector;

	/**
	 * Matches a meta refresh tag written with http-equiv before content, with a delay in seconds
	 * followed by ;url=; group 1 captures the target. isMetaRefreshPresent compiles it
	 * case-insensitive.
	 */
	private static final String META_REFRESH_REGEX_1 = "<\\s*?meta\\s+?http-equiv\\s*?=\\s*?\"refresh\"\\s*?content\\s*?=\\s*?\"[0-9]+?\\s*?;\\s*?url\\s*?=\\s*?(.+?)\"\\s*?>";
	/**
	 * The same tag with the content attribute before http-equiv, so either attribute order is
	 * detected.
	 */
	private static final String META_REFRESH_REGEX_2 = "<\\s*?meta\\s+?content\\s*?=\\s*?\"[0-9]+?\\s*?;\\s*?url\\s*?=\\s*?(.+?)\"\\s*?http-equiv\\s*?=\\s*?\"refresh\"\\s*?>";
	
	/**
	 * Stores the listeners, sizes the view, then loads the wrapped creative with baseUrl as its
	 * base. adContainer must already have layout params, since the inline branch reads their width
	 * and height, and it must hold the view with id 1102, which initializeCloseButton
	 * dereferences.
	 */
	public XBannerMraidView(final Context context,final XAdView adContainer,final String body, final XMraidConfiguration.PLACEMENT_TYPES placementType,final IBannerAd bannerAdEventsListener, IAdClickListener adClickListener, XAdSlotConfiguration adSlotConfiguration, IReceiveAd adListener, IHandleClickToAction adClickToActionListener,String baseUrl) {
		super(adContainer, true, placementType);
		this.context = context;
		this.placementType = placementType;
		this.bannerAdEventsListener = bannerAdEventsListener;
		this.adClickListener = adClickListener;
		this.xAdSlotConfiguration = adSlotConfiguration;
		this.adListener = adListener;
		this.adClickToActionListener = adClickToActionListener;
		setBackgroundColor(0x00000000);
		handler = new Handler();
		this.webData = body;
		setOnTouchListener(this);
		mDetector = new GestureDetectorCompat(context,this);
		mDetector.setOnDoubleTapListener(this);
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// An interstitial fills its parent and records the whole screen as its default size, which
		// setBackToDefaultState later reports.
		if (placementType == XMraidConfiguration.PLACEMENT_TYPES.INTERSTITIAL) {
			XLogUtil.i(TAG, "INTERSTITIAL");
			layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			defaultWidth = XDeviceInformation.getScreenWidth(context);
			defaultHeight = XDeviceInformation.getScreenHeight(context);
		} 
		else {
			XLogUtil.i(TAG, "INLINE "+adContainer.getLayoutParams().width);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			defaultHeight = adViewContainer.getDefaultHeight();
			defaultWidth = adViewContainer.getDefaultWidth();
			// A container that wraps its content or reports a zero default falls back to 320 by
			// 50, passed through getSizeInDP. Each dimension falls back on its own, so a default
			// of 300 wide and 0 high gives 300 by the 50 fallback.
			if (adContainer.getLayoutParams().height == RelativeLayout.LayoutParams.WRAP_CONTENT || defaultHeight == 0){
				defaultHeight = XUtility.getSizeInDP(context,50);
			}
			if (adContainer.getLayoutParams().width == RelativeLayout.LayoutParams.WRAP_CONTENT || defaultWidth == 0){
				defaultWidth = XUtility.getSizeInDP(context, 320);
			}
			layoutParams.height = defaultHeight;
			layoutParams.width = defaultWidth;
		}

		disableScrollingAndZoom();
		setLayoutParams(layoutParams);
		// Must run before injectBodyIntoHtml, because the injected script tag embeds scriptPath as
		// a file URL.
		setScriptPath();
		String dataOut = injectBodyIntoHtml(false,this.webData);
		// Attaches the close view's click handler once; handleCustomClose later only changes its
		// visibility and look.
		initializeCloseButton();
		loadDataWithBaseURL(baseUrl,dataOut, "text/html", "UTF-8",null);
	}

	private String getInjectionHeaderCode() {
		return defaultViewport+defaultBody;
	}

	/**
	 * Turns off scrollbars and zoom and uses overview mode with single-column layout, so the
	 * creative stays at the size set by the layout params instead of being panned or scaled by the
	 * user.
	 */
	private void disableScrollingAndZoom() {
		setHorizontalScrollBarEnabled(false);
		setHorizontalScrollbarOverlay(false);
		setVerticalScrollBarEnabled(false);
		setVerticalScrollbarOverlay(false);
		getSettings().setSupportZoom(false);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}

	/**
	 * The copy runs only while scriptPath is null, so once it returns a non-null path every later
	 * view reuses it.
	 */
	private synchronized void setScriptPath() {
		if (scriptPath == null) {
			scriptPath = XUtility.copyTextFromJarIntoAssetDir(context,"mraid.js", "/script/mraid.js");
		}
	}

	/**
	 * Acts only while not expanded. Both dimensions of this view become MATCH_PARENT, and the
	 * container's dimension is also set to MATCH_PARENT when the container was laid out that way,
	 * so the ad refills the container in the new configuration.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		XLogUtil.d(TAG,"---- onConfigurationChanged");
		XLogUtil.d(TAG,"MRAID container - layoutWidth: "+adViewContainer.layoutWidth);
		if(!isExpanded){
			if(adViewContainer.layoutWidth == RelativeLayout.LayoutParams.MATCH_PARENT){
				getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
				setLayoutParams(getLayoutParams());
				adViewContainer.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
			}
			else {
				getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
				setLayoutParams(getLayoutParams());
			}

			if(adViewContainer.layoutHeight == RelativeLayout.LayoutParams.MATCH_PARENT){
				getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
				setLayoutParams(getLayoutParams());
				adViewContainer.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;

			}
			else {
				getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
				setLayoutParams(getLayoutParams());
			}

			requestLayout();
			// Waits 100 ms after requestLayout so the measured size reflects the new layout. It
			// then reports that size as the current position and a size change, and stores it as
			// the new default that setBackToDefaultState restores.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					getXMRAIDProperties().setCurrentPosition(0, 0, getMeasuredWidth(), getMeasuredHeight());
					getXMRAIDProperties().fireSizeChangeEvent(getMeasuredWidth(), getMeasuredHeight());
					defaultWidth = getMeasuredWidth();
					defaultHeight = getMeasuredHeight();
				}
			}, 100);
		}
	}

	/**
	 * Builds the head (mraid.js script, viewport, style) and then the body. With headerOnly true
	 * or a null body the body is empty, giving a page that only loads the MRAID script; otherwise
	 * the creative markup is inserted unchanged.
	 */
	public String injectBodyIntoHtml(boolean headerOnly, String body) {
		StringBuffer data = new StringBuffer("<html><head>");
		data.append("<script src=\"file://").append(scriptPath).append("\" type=\"text/javascript\"></script>");
		data.append(getInjectionHeaderCode());
		data.append("</head><body>");
		if (headerOnly == true || body == null) 
			data.append("");
		else 
			data.append(body);
		data.append("</body></html>");
		return data.toString();
	}

	@Override
	public void onExpandPropertiesSet(final List<NameValuePair> expandProperties) {	
		XLogUtil.i(TAG, "onExpandPropertiesSet");
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				if(placementType == XMraidConfiguration.PLACEMENT_TYPES.INTERSTITIAL){
					parseExpandProperties(expandProperties);
					handleCustomClose();
				}
			}
		});
	}

	@Override
	public void onExpand(List<NameValuePair> expandProperties) {
		XLogUtil.i(TAG, "onExpand: "+expandProperties);
		isExpanded = true;
		if(placementType != XMraidConfiguration.PLACEMENT_TYPES.INTERSTITIAL){
			expand(expandProperties);
		}
	}

	/**
	 * The size change runs later on the handler while onBannerAdExpand is called right away, so
	 * the listener is notified before the expanded layout is applied.
	 */
	private void expand(final List<NameValuePair> expandProperties) {
		handler.post(new Runnable() {

			@Override
			public void run() {

				hideActionBar();
				// An empty or null list fires an MRAID error event, yet expand goes on; unless an
				// earlier resize left a height, the full-screen branch below then applies.
				if ((expandProperties == null || expandProperties.isEmpty())) {
					getXMRAIDProperties().fireErrorEvent("Expand parameters not set", "expand");
				}
				parseExpandProperties(expandProperties);
				// A height of 0 means no size was given, so this view and the container both take
				// the screen size. Otherwise both use the parsed sizes; an expand height of "250"
				// arrives here as getSizeInDP(context, 250).
				if(height==0)
				{
					getLayoutParams().height =XDeviceInformation.getScreenHeight(context);
					getLayoutParams().width = XDeviceInformation.getScreenWidth(context);
					XLogUtil.i(TAG, "width : " + getLayoutParams().width);
					XLogUtil.i(TAG, "height : " + getLayoutParams().height);
					adViewContainer.getLayoutParams().height = XDeviceInformation.getScreenHeight(context);
					adViewContainer.getLayoutParams().width = XDeviceInformation.getScreenWidth(context);
				}
				else
				{
					getLayoutParams().height=height;
					getLayoutParams().width =width;
					adViewContainer.getLayoutParams().height =height;
					adViewContainer.getLayoutParams().width =width;
				}

				getXMRAIDProperties().setState(XMraidConfiguration.MRAID_STATES.EXPANDED);
				handleCustomClose();
				requestLayout();
			}
		});
		if (bannerAdEventsListener!= null ){
			bannerAdEventsListener.onBannerAdExpand(adViewContainer);
		}
	}

	/**
	 * When useCustomClose is "false" the close view is shown on top as it is. For any other value
	 * it is still shown and clickable but with a transparent background, so the creative shows
	 * through while a tap still runs the close handler.
	 */
	private void handleCustomClose()
	{
		if (useCustomClose.equalsIgnoreCase("false")){
			adViewContainer.findViewById(1102).setVisibility(View.VISIBLE);
			adViewContainer.findViewById(1102).bringToFront();
		}
		else{
			if(adViewContainer.findViewById(1102)!=null){
				adViewContainer.findViewById(1102).setVisibility(View.VISIBLE);
				adViewContainer.findViewById(1102).setBackgroundColor(Color.TRANSPARENT);
				adViewContainer.findViewById(1102).setClickable(true);
				adViewContainer.findViewById(1102).bringToFront();
			}
		}
	}
	/**
	 * Tapping the close view returns the ad to its default size and state, then hides the close
	 * view until handleCustomClose shows it again.
	 */
	private void initializeCloseButton(){
		adViewContainer.findViewById(1102).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setBackToDefaultState();
				adViewContainer.findViewById(1102).setVisibility(View.GONE);
			}
		});
	}
	@Override
	public void onClose() {
		// An ad that is neither expanded nor resized is hidden and shrunk to zero; an expanded or
		// resized ad is only returned to its default size.
		if(!isExpanded && !isResized){
			closeAd();
		}
		else{
			setBackToDefaultState();
		}

	}

	@SuppressLint("NewApi")
	private void closeAd(){
		XLogUtil.e(TAG, "closeAd");
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPause();
				getXMRAIDProperties().setState(XMraidConfiguration.MRAID_STATES.HIDDEN);
				getXMRAIDProperties().setCurrentPosition(0,0,0,0);
				getLayoutParams().height = 0;
				getLayoutParams().width = 0;
				adViewContainer.getLayoutParams().height = 0;
				adViewContainer.getLayoutParams().width = 0;
				requestLayout();
			}
		});
		if (bannerAdEventsListener != null) {
			bannerAdEventsListener.onBannerClosed();
		}
	}
	
	@SuppressLint("NewApi")
	private void setBackToDefaultState(){
	// a MATCH_PARENT container takes its measured size as the default size
	if(adViewContainer.layoutWidth == RelativeLayout.LayoutParams.MATCH_PARENT){
		defaultWidth = adViewContainer.getMeasuredWidth();
	}
	if(adViewContainer.layoutHeight == RelativeLayout.LayoutParams.MATCH_PARENT){
		defaultHeight = adViewContainer.getMeasuredHeight();
	}
		// The flags are cleared first, so a second close, with the ad now at default size, takes
		// the hide path in onClose. MRAID events go out before the layout change is posted, and a
		// failure in them is only logged so the size is still restored.
		isExpanded = false;
		isResized = false;
		try{
			XLogUtil.d(TAG, "setBackToDefaultState: "+defaultWidth + ", "+defaultHeight);
			showActionBar();
			forceOrientationChange(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			getXMRAIDProperties().setState(XMraidConfiguration.MRAID_STATES.DEFAULT);
			getXMRAIDProperties().setDefaultPosition(0, 0, defaultWidth, defaultHeight);
			getXMRAIDProperties().setCurrentPosition(0, 0, defaultWidth, defaultHeight);
			getXMRAIDProperties().fireSizeChangeEvent(defaultWidth, defaultHeight);
		}
		catch(Exception ex)
		{
			XLogUtil.e(TAG, "Close Ad Exception: "+ex.getMessage());
		}

		// Restores this view and the container to the default size, which comes from the
		// constructor, from onConfigurationChanged or from the measured size taken above.
		handler.post(new Runnable() {
			@Override
			public void run() {
				getLayoutParams().height = defaultHeight;
				getLayoutParams().width = defaultWidth;
				adViewContainer.getLayoutParams().height = defaultHeight;
				adViewContainer.getLayoutParams().width = defaultWidth;
				requestLayout();
			}
		});
		if (bannerAdEventsListener != null) {
			bannerAdEventsListener.onBannerClosed();
		}
	}

	@Override
	public void onResize(final List<NameValuePair> resizeProperties) {
		XLogUtil.i(TAG, "ON RESIZE");
		handler.post(new Runnable() {
			@Override
			public void run() {
				getXMRAIDProperties().setState(XMraidConfiguration.MRAID_STATES.RESIZED);
				isResized = true;
				// A null pair or a name matching neither property leaves width and height
				// unchanged, so an omitted dimension keeps its previous value, 0 if it was never
				// set.
				for (NameValuePair nvp : resizeProperties) {
					if (nvp != null && nvp.getName() != null) {
						if (nvp.getName().compareTo(XMraidConfiguration.getResizeProperties(XMraidConfiguration.RESIZE_PROPERTIES.HEIGHT)) == 0) {
							height = getValueFromNVP(nvp);
						}
						else

							if (nvp.getName().compareTo(XMraidConfiguration.getResizeProperties(XMraidConfiguration.RESIZE_PROPERTIES.WIDTH)) == 0) {
								width = getValueFromNVP(nvp);
							}
					}
				}
				getLayoutParams().height = height;
				getLayoutParams().width = width;
				XLogUtil.i(TAG, "ON RESIZE height: "+height);
				adViewContainer.getLayoutParams().height = height;
				adViewContainer.getLayoutParams().width = width;
				requestLayout();
				if (bannerAdEventsListener != null) {
					bannerAdEventsListener.onBannerResize(width, height);
				}
			}
		});

	}

	/**
	 * Parses the value as a double and truncates it, so "250.7" becomes 250, then returns
	 * getSizeInDP of that number. A null value gives getSizeInDP(context, 0), and a non-numeric
	 * value throws NumberFormatException to the caller.
	 */
	private int getValueFromNVP(NameValuePair nvp){
		int value = 0;
		String nvpValue=nvp.getValue();
		if(null!=nvpValue)
			value=(int) Double.parseDouble(nvpValue.trim());
		XLogUtil.i(TAG, "value :"+nvpValue);
		return XUtility.getSizeInDP(context,value);
	}
	
	@Override
	public void onLoaded() {
		XLogUtil.i(TAG, "onLoaded ");
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Device features are reported once the page has loaded; an interstitial also
				// shows its close view here, because onExpand never calls expand for it.
				getXMRAIDProperties().setDeviceFeatures(context);
				if(placementType == XMraidConfiguration.PLACEMENT_TYPES.INTERSTITIAL){
					handleCustomClose();
				}
			}
		});
	}

	@Override
	public void onOpen(String URL) {
		// Any failure while opening is swallowed; on success the requested orientation goes back
		// to sensor control.
		try{
			openUrl(URL);
			forceOrientationChange(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	
		}
		catch(Exception ex){

		}

	}

	@Override
	public void onPlayVideo(String uri) {

		// A null uri is ignored; otherwise the video is handed to an external player.
		if(uri != null){
			openInNativeVideoPlayer(uri);
		}
	}

	@Override
	public void onOrientationChange(final List<NameValuePair> orientationProperties) {
		handler.post(new Runnable() {

			@Override
			public void run() {

				parseOrientationProperties(orientationProperties);
				// Orientation is locked only when allowOrientationChange is "false". Then
				// forceOrientation "landscape" locks landscape, and any other value, "none" or
				// empty included, locks portrait. Any other allowOrientationChange value, such as
				// "true", releases the lock to the sensor.
				if (allowOrientationChange != null && allowOrientationChange.equalsIgnoreCase("false")) {
					if (forceOrientation != null && forceOrientation.equalsIgnoreCase("landscape")) {
						forceOrientationChange(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					else {
						forceOrientationChange(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
				else {
					forceOrientationChange(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				XLogUtil.d(TAG,"onOrientationChange    allowOrientationChange: "+allowOrientationChange+" || forceOrientation: "+forceOrientation);
			}
		});
	}
	/**
	 * Keeps the raw value of each recognised property; unknown names and null pairs are skipped,
	 * and a property missing from the list keeps its previous value.
	 */
	private void parseOrientationProperties(final List<NameValuePair> orientationProperties) {
		for (NameValuePair nvp : orientationProperties) {
			if (nvp != null && nvp.getName() != null) {
				if (nvp.getName().compareTo(XMraidConfiguration.getOrientationProperties(XMraidConfiguration.ORIENTATION_PROPERTIES.ALLOW_ORIENTATION_CHANGE)) == 0) {
					allowOrientationChange = nvp.getValue();
				}
				else if (nvp.getName().compareTo(XMraidConfiguration.getOrientationProperties(XMraidConfiguration.ORIENTATION_PROPERTIES.FORCE_ORIENTATION)) == 0) {
					forceOrientation = nvp.getValue();
				}
			}
		}
	}

	private void openInNativeVideoPlayer(String uri) {
		try {
			XLogUtil.i(TAG, "openInNativeVideoPlayer " + uri);
			Intent inAppBrowserIntent = new Intent(Intent.ACTION_VIEW);
			inAppBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			inAppBrowserIntent.setDataAndType(Uri.parse(uri), "video/*");
			context.startActivity(inAppBrowserIntent);
		} 
		catch (Exception e) {
			XLogUtil.e(TAG, "Error while opening native video player - "+ e.getMessage());
		}
	}

	/**
	 * Orientation can only be requested through an Activity; when the context is not one, the cast
	 * fails and the request is dropped.
	 */
	private void forceOrientationChange(int value){
		try {
			((Activity) context).setRequestedOrientation(value);
		} 
		catch (ClassCastException e) {
			// Do nothing
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Re-checks sizing after each layout pass, which is how an expanded ad follows screen
		// rotations.
		handleOrientationChange();
	}

	@SuppressLint("NewApi")
	protected void handleOrientationChange() {
		int screenOrientation = context.getResources().getConfiguration().orientation;
		XLogUtil.i(TAG, "---- handleOrientationChange isExpanded " + isExpanded);
		// The maximum screen size is reported on every layout pass. When expanded, the current
		// position and size-change event use the screen size. This view and the container get the
		// screen layout size and are anchored top-centre.
		getXMRAIDProperties().setMaxScreenSize();
		if(isExpanded){
			getXMRAIDProperties().setCurrentPosition(0, 0, XDeviceInformation.getScreenWidth(context), XDeviceInformation.getScreenHeight(context));
			getXMRAIDProperties().fireSizeChangeEvent(XDeviceInformation.getScreenWidth(context), XDeviceInformation.getScreenHeight(context));
			getXMRAIDProperties().setOrientation(screenOrientation);
			int layWidth = XDeviceInformation.getScreenLayoutWidth(context);
			int layHeight = XDeviceInformation.getScreenLayoutHeight(context);
			XLogUtil.e(TAG, "---- Width in dp " + layWidth);
			XLogUtil.e(TAG, "---- Height in dp " + layHeight);
			this.getLayoutParams().width = layWidth;
			this.getLayoutParams().height = layHeight;
			adViewContainer.getLayoutParams().width = layWidth;
			adViewContainer.getLayoutParams().height = layHeight;
			((RelativeLayout.LayoutParams) this.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
			((RelativeLayout.LayoutParams) this.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		XLogUtil.d("XBannerMraidView", "onVisibilityChanged: "+visibility);
	}
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		XLogUtil.d("XBannerMraidView", "onWindowVisibilityChanged: "+visibility);

		// A browser opened from the ad covers this window. When the window becomes visible again
		// the listener learns the browser closed, once per launch, since the flag is then cleared.
		if(isInBrowserLaunched && visibility == View.VISIBLE && adClickListener !=null ){
			adClickListener.onBrowserClose(adViewContainer);
			XLogUtil.d(TAG, "onBrowserClose::::::onWindowVisibilityChanged");
			isInBrowserLaunched = false;
		}
		// When the window is gone the pause is posted to the handler and runs only above
		// HONEYCOMB; any exception it throws is ignored.
		if(visibility == View.GONE){
			handler.post(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					try{
						if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
							onPause();
						}
					}
					catch (Exception e) {
						
					}
				}
			});
		}
	}

	/**
	 * Dispatches by scheme. mailto, sms, tel and market go to their own apps, and anything else
	 * opens in a browser, external or in-app according to the slot configuration. Any exception,
	 * including a URL that still has no scheme after decoding, is caught and logged.
	 */
	private void openUrl(String url) {
		try {
			// A URL without a scheme is treated as percent-encoded and decoded; one whose colon is
			// written as %3A has no scheme until decoded.
			if (Uri.parse(url).getScheme() == null) {
				url = URLDecoder.decode(url, "UTF-8");
			}
			XLogUtil.d(TAG,"URL:" + url.toString());
			Uri uri=Uri.parse(url);	
			XLogUtil.d(TAG,"OPEN_URL:" + uri.getScheme().toString());

			if (uri.getScheme().equalsIgnoreCase("mailto")) {
				openEmailClient(url, uri);
			}
			else if(uri.getScheme().equalsIgnoreCase("sms")){
				openSMSapp(url,uri);
			}
			else if(uri.getScheme().equalsIgnoreCase("tel")){
				openPhoneApp(uri);
			}
			else if(uri.getScheme().equalsIgnoreCase("market")){           
				openPlaystoreApp(uri);
			}
			else{
				if (xAdSlotConfiguration.isOpenInExternalBrowser()) {
					openInExternalBrowser(url, context);
				}
				else {
					openInAppBrowser(url, context);
				}
				// Set for the browser branch even when no click listener is registered, so the
				// later visibility check can still clear it.
				isInBrowserLaunched = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			XLogUtil.e("openUrlInExternalBrowser", "url=" + url + "\nError=" + e.getMessage());
		}
	}
	/**
	 * Opens the market URI with ACTION_VIEW in a new task. If the IHandleClickToAction listener
	 * returns true for MARKET it takes over the intent, and neither the activity start nor
	 * onLeaveApplication happens. TEL, SMS, EMAIL and CALENDAR intents follow the same pattern.
	 */
	private void openPlaystoreApp(Uri uri){
		XLogUtil.d(TAG,"market:" + uri);
		String packageName=uri.toString();
		int idIndex=packageName.indexOf("id");
		XLogUtil.d(TAG,"index:"+ idIndex+"3");
		// Takes the text three characters past the first "id", skipping "id=", so for
		// details?id=com.example.app the result is "com.example.app".
		String appId=packageName.substring(packageName.indexOf("id")+3, packageName.length());
		XLogUtil.d(TAG,"market:"+ packageName.substring(packageName.indexOf("id")+3, packageName.length()));
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		try
		{
			i.setData(Uri.parse(uri.toString()));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		catch(ActivityNotFoundException ex)
		{
			i.setData(Uri.parse("http://play.google.com/store/apps/details?id="+packageName.substring(packageName.indexOf("id")+3, packageName.length())));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (adClickToActionListener == null || !adClickToActionListener.shouldHandleClickToAction(XConstant.ACTION_TYPE.MARKET, i)){
			context.startActivity(i);
			if (adClickListener!= null) {
				adClickListener.onLeaveApplication(adViewContainer);
				XLogUtil.d(TAG, "onLeaveApplication");
			}
		}
	}
	private void openPhoneApp(Uri uri){
		XLogUtil.d(TAG,"tel"+ uri.getScheme().toString());
		// ACTION_DIAL only fills in the number in the dialer; the user still places the call.
		Intent i = new Intent(android.content.Intent.ACTION_DIAL);
		i.setData(uri);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		XLogUtil.d(TAG, "adClickToActionListener " + adClickToActionListener);
		if (adClickToActionListener == null || !adClickToActionListener.shouldHandleClickToAction(XConstant.ACTION_TYPE.TEL, i)){
			context.startActivity(i);
			if (adClickListener!= null) {
				adClickListener.onLeaveApplication(adViewContainer);
				XLogUtil.d(TAG, "onLeaveApplication");
			}
		}
	}
	private void openSMSapp(String url, Uri uri){
		XLogUtil.d(TAG,"sms"+ uri.getScheme().toString());

		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		i.setType("vnd.android-dir/mms-sms");

		// Drops the four characters of "sms:", so "sms:5551234" passes "5551234" as the address
		// extra.
		String to= url.substring(4);
		i.putExtra("address",to); 
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (adClickToActionListener == null || !adClickToActionListener.shouldHandleClickToAction(XConstant.ACTION_TYPE.SMS, i)){
			context.startActivity(i);
			if (adClickListener!= null) {
				adClickListener.onLeaveApplication(adViewContainer);
				XLogUtil.d(TAG, "onLeaveApplication");
			}
		}
	}

	private void openEmailClient(String url, Uri uri){
		XLogUtil.d(TAG,"mailto:" + uri.getScheme().toString());

		// MailTo.parse splits the mailto URL into recipient, subject, cc and body, which become
		// ACTION_SEND extras for a plain-text message.
		MailTo mt = MailTo.parse(url);
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]               { mt.getTo() } );
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
		i.putExtra(android.content.Intent.EXTRA_CC, mt.getCc());
		i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (adClickToActionListener == null || !adClickToActionListener.shouldHandleClickToAction(XConstant.ACTION_TYPE.EMAIL, i)){
			context.startActivity(i);
			if (adClickListener!= null) {
				adClickListener.onLeaveApplication(adViewContainer);
				XLogUtil.d(TAG, "onLeaveApplication");
			}
		}
	}

	/**
	 * Uses the material-design browser activity when the support ActionBarActivity class exists at
	 * runtime, and XInAppBrowser otherwise. The URL goes in the "landingPageUrl" extra,
	 * onBrowserOpen fires before the start, and a missing activity is only logged.
	 */
	@Override
	protected void openInAppBrowser(String url, Context context) {
		
		Class<?> inAppBrowser = XInAppBrowser.class;
		try{
			Class.forName("android.support.v7.app.ActionBarActivity");
			inAppBrowser = XInAppBrowserMaterialDesign.class;
		} 
		catch (ClassNotFoundException e) {
			XLogUtil.i(TAG, "ActionBarActivity Not found -- Using XInAppBrowser class");
		}
		
		try{
			Intent inAppBrowserIntent = new Intent(context,inAppBrowser);
			inAppBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			inAppBrowserIntent.putExtra("landingPageUrl",url);
			if (adClickListener!= null) {
				adClickListener.onBrowserOpen(adViewContainer);
				XLogUtil.d(TAG, "onBrowserOpen");
				isInBrowserLaunched = true;
			}
			context.startActivity(inAppBrowserIntent);
		} 
		catch (ActivityNotFoundException e) {
			XLogUtil.e(TAG,"Exception: "+ e.getMessage());
		}
	}

	@Override
	protected void openInExternalBrowser(String url,Context context) {
		Intent inAppBrowserIntent = new Intent(Intent.ACTION_VIEW);
		inAppBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		inAppBrowserIntent.setData(Uri.parse(url));
		// onBrowserOpen is reported before the start and onLeaveApplication after it, since the
		// page opens outside the app.
		if (adClickListener!= null) {
			adClickListener.onBrowserOpen(adViewContainer);
			XLogUtil.d(TAG, "onBrowserOpen");
			isInBrowserLaunched = true;
		}
		context.startActivity(inAppBrowserIntent);
		if (adClickListener!= null) {
			adClickListener.onLeaveApplication(adViewContainer);
			XLogUtil.d(TAG, "onLeaveApplication");
		}
	}
	

	@SuppressLint("NewApi")
	private void showActionBar(){
	}

	@SuppressLint("NewApi")
	private void hideActionBar() {
	}

	/**
	 * Reads height and width through getValueFromNVP and keeps useCustomClose as its raw string. A
	 * null list changes nothing, and absent properties keep their previous values.
	 */
	private void parseExpandProperties(final List<NameValuePair> expandProperties) {
		if(expandProperties != null){
			for (NameValuePair nvp : expandProperties) {
				if (nvp != null && nvp.getName() != null) {
					if (nvp.getName().compareTo(XMraidConfiguration.getExpandProperties(XMraidConfiguration.MRAID_EXPAND_PROPERTIES.HEIGHT)) == 0) 
						height = getValueFromNVP(nvp);
					else if (nvp.getName().compareTo(XMraidConfiguration.getExpandProperties(XMraidConfiguration.MRAID_EXPAND_PROPERTIES.WIDTH)) == 0) 
						width = getValueFromNVP(nvp);
					else if (nvp.getName().compareTo(XMraidConfiguration.getExpandProperties(XMraidConfiguration.MRAID_EXPAND_PROPERTIES.USE_CUSTOM_CLOSE)) == 0) 
						useCustomClose = nvp.getValue();
				}
			}
		}
	}

	@Override
	public void onStorePicture(final String URL) {
		XLogUtil.d(TAG, "onStorePicture()"+ URL);
		// Asks the user first; the picture is downloaded and stored only after confirmation.
		showAlertDialog(URL);
	}
	
	/**
	 * parseDate tries these in order: time with seconds first, then without seconds, each followed
	 * by a zone offset.
	 */
	private static final String[] DATE_FORMATS = new String[] { "yyyy-MM-dd'T'HH:mm:ssZZZZZ", "yyyy-MM-dd'T'HH:mmZZZZZ", };

	/**
	 * Returns null once the event screen has been started, or an error message otherwise.
	 * Description and location default to empty and the summary to "summary". A missing start or
	 * end stops with an error before any intent is built.
	 */
	public String createCalendarEvent(Bundle data){

		String error = null;
		try {
			String description = data.getString(XMraidConfiguration.get_CALENDAR_EVENT_PARAMETERS_name(XMraidConfiguration.CALENDAR_EVENT_PARAMETERS.DESCRIPTION));
			XLogUtil.d(TAG,"description:" + description);
			if (description == null) {
				description = "";
			}

			String summary = data.getString(XMraidConfiguration.get_CALENDAR_EVENT_PARAMETERS_name(XMraidConfiguration.CALENDAR_EVENT_PARAMETERS.SUMMARY));
			XLogUtil.d(TAG,"summary:" + summary);
			if (summary == null) {
				summary = "summary";
			}

			String location = data.getString(XMraidConfiguration.get_CALENDAR_EVENT_PARAMETERS_name(XMraidConfiguration.CALENDAR_EVENT_PARAMETERS.LOCATION));
			XLogUtil.d(TAG,"location:" + location);
			if (location == null) {
				location = "";
			}

			String start = data.getString(XMraidConfiguration.get_CALENDAR_EVENT_PARAMETERS_name(XMraidConfiguration.CALENDAR_EVENT_PARAMETERS.START));
			XLogUtil.d(TAG,"start:" + start);
			if (start == null) {
				error = "Missing calendar event start date/time, cannot continue";
				XLogUtil.d(TAG,"createCalendar START:" + error);
				return error;
			}

			String end = data.getString(XMraidConfiguration.get_CALENDAR_EVENT_PARAMETERS_name(XMraidConfiguration.CALENDAR_EVENT_PARAMETERS.END));
			XLogUtil.d(TAG,"end:" + end);
			if (end == null) {
				error = "Missing calendar event end date/time, cannot continue";
				XLogUtil.d(TAG,"createCalendar END:" + error);
				return error;
			}

			error = createCalendarInteractive(description,location,summary,start,end);

		} 
		catch (Exception ex) {
			error = "Error getting parameters for calendar event: " + ex.getMessage();
			XLogUtil.e(TAG,"createCalendar Exception:" + error);
		}
		return error;
	}

	@SuppressLint("NewApi")
	public String createCalendarInteractive(final String description, final String location, final String summary, final String start, final String end) {
		Intent intent;
		String error1 = null;
		try{
			// From ICE_CREAM_SANDWICH the CalendarContract insert screen is used. Older releases
			// get ACTION_EDIT on the legacy event type, which also marks the event all-day and
			// yearly.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				intent=new Intent(Intent.ACTION_INSERT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.setData(CalendarContract.Events.CONTENT_URI)
						.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,parseDate(start).getTime())
						.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,parseDate(end).getTime())
						.putExtra(CalendarContract.Events.TITLE, summary)
						.putExtra(CalendarContract.Events.DESCRIPTION, description)
						.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
				if (adClickToActionListener == null || !adClickToActionListener.shouldHandleClickToAction(XConstant.ACTION_TYPE.CALENDAR, intent)){
					context.startActivity(intent);
				}
			}
			else{

				intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("description",description);
				intent.putExtra("eventLocation",location);
				intent.putExtra("beginTime", parseDate(start).getTime());
				intent.putExtra("allDay", true);
				intent.putExtra("rrule", "FREQ=YEARLY");
				intent.putExtra("endTime",parseDate(end).getTime());
				intent.putExtra("title", summary);
				if (adClickToActionListener == null || !adClickToActionListener.shouldHandleClickToAction(XConstant.ACTION_TYPE.CALENDAR, intent)){
					context.startActivity(intent);
				}
			}
		}
		catch (Exception ex) {
			// A date matching neither format makes parseDate return null, so getTime throws above
			// and the failure comes back as this message.
			error1 = "Error creating calendar: " + ex.getMessage();
			XLogUtil.d(TAG,error1);
		}
		return error1;
	}

	/**
	 * Returns the first successful parse; a string that fits neither format returns null after
	 * each failure is printed.
	 */
	private Date parseDate(String dateTime) {
		Date date = null;
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			try {
				date = new SimpleDateFormat(DATE_FORMATS[i]).parse(dateTime);
				if (date != null)
					return date;
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	@Override
	public void onCalendarOpen(final Bundle data) {
		// onLeaveApplication is reported before the event is created, whether or not creation
		// succeeds; the error string returned by createCalendarEvent is not used here.
		if (adClickListener!= null) {
			adClickListener.onLeaveApplication(adViewContainer);
			XLogUtil.d(TAG, "onLeaveApplication");
		}
		handler.post(new Runnable(){
			@Override
			public void run() {
				createCalendarEvent(data);
			}
		});
	}

	/**
	 * Builds a yes/no prompt from localised strings; yes posts an XUtility.StorePicture task for
	 * URL, and no only cancels the dialog.
	 */
	protected void showAlertDialog(final String URL){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(XUtility.getLocal("STRING_ACTION_POPUP_MSG"));
		alertDialog.setPositiveButton(XUtility.getLocal("STRING_YES_BTN") ,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				handler.post(new Runnable(){
					@Override
					public void run(){
						XUtility.StorePicture storePicture = new XUtility.StorePicture(context);
						storePicture.execute(new String[]{URL.toString()});
						
					}
				});
			}
		});
		alertDialog.setNegativeButton(XUtility.getLocal("STRING_NO_BTN"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onHTMLPageFinished(final String htmlContent) {
        // A creative containing a meta refresh tag is not reported as ready; only a page without
        // one triggers xAdShouldDisplay, with this view passed as both of its first two arguments.
        if (!isMetaRefreshPresent(htmlContent)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.xAdShouldDisplay(XBannerMraidView.this, XBannerMraidView.this, htmlContent);
                    }
                }
            });
        }
	}

	/**
	 * Compiles both patterns on each call and returns true if either matches anywhere in the page.
	 * Any exception, such as one from a null page, is logged and gives false, so that page counts
	 * as having no refresh.
	 */
	private boolean isMetaRefreshPresent(String htmlString) {
		try {
			Pattern p1 = Pattern.compile(META_REFRESH_REGEX_1, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher m1 = p1.matcher(htmlString);

			Pattern p2 = Pattern.compile(META_REFRESH_REGEX_2, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher m2 = p2.matcher(htmlString);

			boolean isMetaRefreshPresent = m1.find();
			boolean isMetaRefreshPresentInDifferentOrder = m2.find();

			XLogUtil.i(TAG, "META-REFRESH PRESENT >> " + isMetaRefreshPresent);
			XLogUtil.i(TAG, "META-REFRESH PRESENT INTERCHANGED ATTRIBUTES >> " + isMetaRefreshPresentInDifferentOrder);

            if (isMetaRefreshPresent || isMetaRefreshPresentInDifferentOrder) {
                return true;
            }
        } catch (Exception e) {
			XLogUtil.e(TAG, "Exception: " + e.getMessage());
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps only set the inherited isClicked flag; returning false leaves the event unconsumed.
		isClicked = true;
		XLogUtil.d(TAG, "onSingleTapUp: "+isClicked);
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		isClicked = true;
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Feeds every event to the gesture detector and returns false, so the WebView still
		// receives and handles the touch itself.
		mDetector.onTouchEvent(event);
		return false;
	}

}
