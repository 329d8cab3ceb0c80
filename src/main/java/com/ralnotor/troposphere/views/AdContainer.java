/*
 * Shows one ad slot. Once laid out and allowed, it asks AdHandler for an ad view, adds it
 * centered, starts loading it, and schedules refreshes after each load success or failure. Methods
 * registered as app-wide observers on attach turn requests on and off: orientation changes and
 * detaching destroy the current ad view, exit stops requests, and returning from background starts
 * them again. When both small and big sizes are set, the view fixes its own height to the chosen
 * size plus the saved padding, and puts that size into the metadata before each request.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Method;

import org.jsonmap.JSONObject;

public class AdContainer extends LinearLayout implements AdLoadListener {
	private static final String TAG = "xaxis_c";
	private boolean smallAds = true;
	private boolean allowAdRequest = true;
	/**
	 * True once a request is scheduled or made; clear and appExit reset it so the next layout asks
	 * again.
	 */
	private boolean adRequested;
	private int topPadding;
	private int bottomPadding;

	private final Context context;
	private final JSONObject metadata;
	private final AdHandler adHandler;
	private AdViewSize smallAdSize;
	private AdViewSize bigAdSize;
	private AdSizeListener adSizeListener;

	private int refreshInterval;
	private Refresh refreshInstance;
	/**
	 * Each scheduled refresh keeps a copy of this; a new value from setRefreshInterval makes older
	 * pending refreshes stop.
	 */
	private long refreshToken;

	private AdViewWrapper adViewWrapper;

	public AdContainer(Context context) {
		super(context);
		this.context = context;
		adHandler = null;
		metadata = null;
		setGravity(Gravity.CENTER);
	}

	public AdContainer(Context context, AdHandler adHandler, JSONObject metadata) {
		super(context);
		this.context = context;
		this.adHandler = adHandler;
		this.metadata = metadata;
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(Color.BLACK);
		setGravity(Gravity.CENTER);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		try {
			// Observers are found by name and take no parameters; if one lookup fails, the
			// registrations after it in this block are skipped.
			Method method = getClass().getDeclaredMethod("orientationChanged", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, method, "app.orientation_changed");

			method = getClass().getDeclaredMethod("appLaunchFromBackground", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, method, "app.launch_from_background");

			method = getClass().getDeclaredMethod("appExit", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, method, "app.exit");
			NotificationCenter.addObserver(this, method, "app.exit_to_background");
		} catch (NoSuchMethodException e) {
		}
	}

	public void appLaunchFromBackground() {
		allowAdRequest = true;
		ensureAdRequested();
	}

	public void appExit() {
		allowAdRequest = false;

		adViewWrapper = null;

		removeAllViews();
		adRequested = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		if (smallAdSize != null) {
			smallAdSize.onMeasure(widthSize);
		}
		if (bigAdSize != null) {
			bigAdSize.onMeasure(widthSize);
		}

		// On tablets the small size is chosen when the measured width is narrower than the big
		// width in pixels; at density 1, 600 px against a 728 dp big ad picks small. Elsewhere
		// smallAds keeps its current value, true by default.
		if (isHardcoded()) {
			if (Environment.getInstance().isInternetAvailable()) {
				if (Utils.isTablet()) {
					final int width = getMeasuredWidth();
					smallAds = width < Utils.dp2px(bigAdSize.width);
				}
				final AdViewSize size = (smallAds) ? smallAdSize : bigAdSize;
				setMeasuredDimension(getMeasuredWidth(), Utils.dp2px(size.height) + topPadding + bottomPadding);
			} else {
				// With no connection the slot collapses to zero height.
				setMeasuredDimension(getMeasuredWidth(), 0);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		NotificationCenter.removeObserver(this);
		clear();
	}

	public void orientationChanged() {
		clear();
	}

	private void clear() {
		if (adViewWrapper != null) {
			adHandler.destroyAdView(adViewWrapper);
		}
		adViewWrapper = null;

		removeAllViews();
		adRequested = false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Every layout pass calls this; the adRequested flag limits it to one scheduled request.
		ensureAdRequested();

		if (changed && adSizeListener != null) {
			adSizeListener.adSizeChanged(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	private void ensureAdRequested() {
		if (allowAdRequest && !adRequested) {
			// Set before posting, so layout passes during the 500 ms delay do not schedule more
			// requests.
			adRequested = true;

			// Request the ad after a short delay
			postDelayed(new Runnable() {
				@Override
				public void run() {
					requestAd();
				}
			}, 500);
		}
	}

	public void requestAd() {
		if (!allowAdRequest) {
			// Requests were turned off before the delayed task ran; clearing the flag lets a later
			// ensureAdRequested schedule again.
			adRequested = false;
			return;
		}

		adRequested = true;

		// These early returns leave adRequested true, so nothing is retried until clear, appExit
		// or a refresh.
		if (!Environment.getInstance().isInternetAvailable()) {
			return;
		}

		if (adHandler == null || metadata == null) {
			return;
		}

		if (adViewWrapper == null) {
			if (isHardcoded()) {
				metadata.put("size", (smallAds) ? smallAdSize : bigAdSize);
			}

			adViewWrapper = adHandler.getAdView(metadata, this, getMeasuredWidth());

			if (adViewWrapper != null) {
				ViewGroup.LayoutParams params = adViewWrapper.getAdView().getLayoutParams();
				// The params are converted to LinearLayout params so gravity can be set; with
				// none, the default is full width and wrapped height.
				if (params == null) {
					params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				} else {
					params = new LinearLayout.LayoutParams(params);
				}
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)params;
				lParams.gravity = Gravity.CENTER;

				addView(adViewWrapper.getAdView(), params);
				Logger.logf(TAG, "Adding: %dx%d", lParams.width, lParams.height);
			}

			if (adViewWrapper != null) {
				adHandler.startLoad(adViewWrapper);
			}
		} else {
			// An existing wrapper is reloaded in place instead of being rebuilt.
			adHandler.refreshAd(adViewWrapper, metadata, this);
		}
	}

	public void reset(Object value, boolean xaxis) {
		if (adHandler == null || metadata == null) {
			return;
		}
		adRequested = true;

		// A request is scheduled only when setPos reports a change, and only one Refresh is
		// pending at a time.
		if (setPos(value, xaxis)) {
			if (refreshInstance == null) {
				refreshInstance = new Refresh();
				postDelayed(refreshInstance, 500);
			}
		}
	}

	/**
	 * The x-axis value is stored under xposition, and the other under pos inside tags, which is
	 * created if absent. The method returns true when there was no old value or it differs, so
	 * setting 3 over 3 returns false.
	 */
	public boolean setPos(Object posValue, boolean xaxis) {
		final Object oldValue;
		if (xaxis) {
			oldValue = metadata.get("xposition");
			metadata.put("xposition", posValue);
		} else {
			JSONObject tags = (JSONObject) metadata.get("tags");
			if (tags == null) {
				tags = new JSONObject();
				metadata.put("tags", tags);
			}
			oldValue = tags.get("pos");
			tags.put("pos", posValue);
		}
		Logger.log("POS[] " + posValue + "->" + oldValue, TAG);
		return (oldValue == null || !posValue.equals(oldValue));
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	public void savePadding(int left, int top, int right, int bottom) {
		setPadding(left, top, right, bottom);
		// onMeasure adds these to the ad height.
		topPadding = top;
		bottomPadding = bottom;
	}

	private void refreshAd(final AdViewWrapper adView) {
		// With no interval set, refreshAd does nothing, so no refresh chain starts.
		if (refreshInterval <= 0 || adHandler == null || metadata == null) {
			return;
		}
		postDelayed(new Runnable() {
			private final long token = refreshToken;

			@Override
			public void run() {
				if (token != refreshToken) {
					return;
				}

				if (adView == null || adView.getAdView().getParent() == null) {
					return;
				}

				final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// While the screen is off, no request is made, and the check is scheduled again
				// after another interval.
				if (powerManager.isScreenOn()) {
					requestAd();
				} else {
					refreshAd(adView);
				}
			}
		}, refreshInterval);
	}

	public void setSmallAdSize(AdViewSize smallAdSize) {
		this.smallAdSize = smallAdSize;
	}

	public void setBigAdSize(AdViewSize bigAdSize) {
		this.bigAdSize = bigAdSize;
	}

	public void setRefreshInterval(int interval) {
		// Seconds become milliseconds, so 30 gives 30000.
		refreshInterval = interval * 1000;
		refreshToken = System.currentTimeMillis();
	}

	/**
	 * Fixed sizing applies only when both sizes are set; onMeasure and requestAd depend on this.
	 */
	private boolean isHardcoded() {
		return smallAdSize != null && bigAdSize != null;
	}

	public void setAdSizeListener(AdSizeListener adSizeListener) {
		this.adSizeListener = adSizeListener;
	}

	public interface AdSizeListener {
		void adSizeChanged(int w, int h);
	}

	@Override
	public void onAdLoadSuccess() {
		final AdViewWrapper adView = adViewWrapper;
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
		}
		refreshAd(adView);
	}

	@Override
	public void onAdLoadFail() {
		final AdViewWrapper adView = adViewWrapper;
		if (adView == null || adView.getAdView().getParent() == null) {
			return;
		}

		// The view is hidden with GONE and the next attempt is scheduled through the activity's
		// handler.
		TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				adView.setVisibility(View.GONE);
				refreshAd(adView);
			}
		});
	}

	private class Refresh implements Runnable {

		@Override
		public void run() {
			requestAd();
			// Cleared after the request so a later reset can schedule another Refresh.
			refreshInstance = null;
		}
	}
}
