package com.appnexus.oas.mobilesdk;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.
// The ad slot: it requests an ad through XAdManager and shows the view it gets (image, MRAID
// markup, or a VAST video through XVideoAdController) under a close button with id 1102. A video's
// close control is its countdown, which becomes a close button (a skip) once the controller allows it.

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnexus.oas.mobilesdk.adcontroller.adgenerator.XMraidConfiguration.PLACEMENT_TYPES;
import com.appnexus.oas.mobilesdk.admanager.XAdManager;
import com.appnexus.oas.mobilesdk.admanager.XCaching;
import com.appnexus.oas.mobilesdk.configuration.XAdSlotConfiguration;
import com.appnexus.oas.mobilesdk.errorhandler.XAdException;
import com.appnexus.oas.mobilesdk.listeners.IUpdateCountdownTimerListener;
import com.appnexus.oas.mobilesdk.ui.adview.XVideoView;
import com.appnexus.oas.mobilesdk.utilities.Drawables;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;
import com.appnexus.oas.mobilesdk.utilities.XUtility;

public class XAdView extends RelativeLayout {
	private static final int CLOSE_BUTTON_ID = 1102;
	/** The id that XVideoAdController.onClick takes as the skip control. */
	private static final int SKIP_LABEL_ID = 10011;
	private String TAG = getClass().getSimpleName();

	/** The width and height the slot was given, MATCH_PARENT and WRAP_CONTENT included. */
	public int layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	public int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	private final XAdSlotConfiguration adSlotConfiguration = new XAdSlotConfiguration();
	private final Handler handler = new Handler();
	private IReceiveAd adListener;
	private IVideoAd videoAdListener;
	private IAdClickListener adClickListener;
	private IBannerAd bannerAdEventsListener;
	private IHandleClickToAction adClickToActionListener;
	private AdRequest adRequest;
	private View adContentView;
	private Runnable refreshTask;

	public XAdView(Context context, IReceiveAd adListener) {
		super(context);
		this.adListener = adListener;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		View closeButton = new View(context);
		closeButton.setId(CLOSE_BUTTON_ID);
		closeButton.setBackgroundDrawable(Drawables.CLOSE.decodeImage(context));
		int size = XUtility.getSizeInDP(context, 30);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setVisibility(GONE);
		addView(closeButton, params);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		layoutWidth = params.width;
		layoutHeight = params.height;
		super.setLayoutParams(params);
	}

	/** The fixed width of the slot in pixels, or its measured width; 0 before it is measured. */
	public int getDefaultWidth() {
		return layoutWidth > 0 ? layoutWidth : getMeasuredWidth();
	}

	public int getDefaultHeight() {
		return layoutHeight > 0 ? layoutHeight : getMeasuredHeight();
	}

	public XAdSlotConfiguration getAdSlotConfiguration() {
		return adSlotConfiguration;
	}

	public void setAdListener(IReceiveAd adListener) {
		this.adListener = adListener;
	}

	public void setVideoAdListener(IVideoAd videoAdListener) {
		this.videoAdListener = videoAdListener;
	}

	public void setAdClickListener(IAdClickListener adClickListener) {
		this.adClickListener = adClickListener;
	}

	public void setBannerAdEventsListener(IBannerAd bannerAdEventsListener) {
		this.bannerAdEventsListener = bannerAdEventsListener;
	}

	public void setAdClickToActionListener(IHandleClickToAction adClickToActionListener) {
		this.adClickToActionListener = adClickToActionListener;
	}

	/** Requests a banner for the page and position; the result goes to the ad listener. */
	public void loadAd(String domainName, String pageName, String position, String queryParams,
			String keywordParams) {
		request(PLACEMENT_TYPES.INLINE, domainName, pageName, position, queryParams, keywordParams);
	}

	public void loadInterstitialAd(String domainName, String pageName, String position, String queryParams,
			String keywordParams) {
		request(PLACEMENT_TYPES.INTERSTITIAL, domainName, pageName, position, queryParams, keywordParams);
	}

	private void request(final PLACEMENT_TYPES placementType, final String domainName, final String pageName,
			final String position, final String queryParams, final String keywordParams) {
		cancelTask();
		clearTimer();
		adRequest = new AdRequest(placementType);
		adRequest.manager.sendAdRequest(domainName, pageName, position, queryParams, keywordParams);
		if (adSlotConfiguration.getBannerRefreshInterval() > 0) {
			refreshTask = new Runnable() {
				@Override
				public void run() {
					request(placementType, domainName, pageName, position, queryParams, keywordParams);
				}
			};
			handler.postDelayed(refreshTask, (long) (adSlotConfiguration.getBannerRefreshInterval() * 1000));
		}
	}

	/** Drops the pending request: its answer is no longer shown or reported. */
	public void cancelTask() {
		if (adRequest != null) {
			adRequest.manager.setAdListener(null);
			adRequest = null;
		}
	}

	/** Stops the refresh of the banner. */
	public void clearTimer() {
		if (refreshTask != null) {
			handler.removeCallbacks(refreshTask);
			refreshTask = null;
		}
	}

	/** The view has no memory check of its own; a video ad's controller runs its own. */
	public void cancelMemoryTask() {
	}

	/** The view registers no receiver of its own; the interstitial dialog and the video controller do. */
	public void unregisterReceiver() {
	}

	/** Removes the ad shown and hides the close button. */
	public void clearAdView() {
		if (adContentView != null) {
			removeView(adContentView);
			if (adContentView instanceof WebView) {
				((WebView) adContentView).destroy();
			}
			adContentView = null;
		}
		View closeButton = findViewById(CLOSE_BUTTON_ID);
		if (closeButton != null) {
			closeButton.setVisibility(GONE);
		}
	}

	public void destroy() {
		cancelTask();
		clearTimer();
		clearAdView();
	}

	private void showAdView(View view, PLACEMENT_TYPES placementType) {
		clearAdView();
		adContentView = view;
		addView(view, 0);
		if (placementType == PLACEMENT_TYPES.INTERSTITIAL && !(view instanceof XVideoView)) {
			View closeButton = findViewById(CLOSE_BUTTON_ID);
			closeButton.setVisibility(VISIBLE);
			closeButton.bringToFront();
		}
	}

	/** One ad request; it relays the manager's results to the ad listener while it is current. */
	private class AdRequest implements IReceiveAd {
		final XAdManager manager;
		final PLACEMENT_TYPES placementType;

		AdRequest(PLACEMENT_TYPES placementType) {
			this.placementType = placementType;
			manager = new XAdManager(getContext(), this, XAdView.this, placementType, adSlotConfiguration);
			manager.setAdClickListener(adClickListener);
			manager.setBannerAdEventsListener(bannerAdEventsListener);
			manager.setAdClickToActionListener(adClickToActionListener);
		}

		@Override
		public void xAdLoaded(View view) {
			if (adRequest != this) {
				return;
			}
			XLogUtil.d(TAG, "xAdLoaded " + view.getClass().getSimpleName());
			if (view instanceof XVideoView && XCaching.getInstance().linearAdModelArrayList.isEmpty()) {
				xAdFailed(view, new XAdException("No video ad available"));
				return;
			}
			showAdView(view, placementType);
			if (adListener != null) {
				adListener.xAdLoaded(XAdView.this);
			}
			if (view instanceof XVideoView) {
				XVideoAdController controller = new XVideoAdController(videoAdListener, this, adClickListener);
				controller.setUpdateCountdownTimerListener(new VideoCountdown(controller));
				controller.showInterstitialVideoAd(getContext(), (XVideoView) view, XAdView.this, placementType,
						adSlotConfiguration);
			} else {
				manager.handleTrackingRequest();
			}
		}

		@Override
		public boolean xAdShouldDisplay(View view, WebView webView, String contentString) {
			if (adRequest != this) {
				return false;
			}
			boolean display = adListener == null || adListener.xAdShouldDisplay(XAdView.this, webView, contentString);
			if (!display) {
				clearAdView();
			}
			return display;
		}

		@Override
		public void xAdFailed(View view, XAdException xAdError) {
			if (adRequest != this) {
				return;
			}
			XLogUtil.d(TAG, "xAdFailed " + xAdError.getMessage());
			if (adListener != null) {
				adListener.xAdFailed(XAdView.this, xAdError);
			}
		}
	}

	/** The video's countdown at the close button's place; when the controller allows it, a close button that skips. */
	private class VideoCountdown implements IUpdateCountdownTimerListener {
		private final XVideoAdController controller;
		private final TextView label;

		VideoCountdown(XVideoAdController controller) {
			this.controller = controller;
			label = new TextView(getContext());
			label.setId(SKIP_LABEL_ID);
			label.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addView(label, params);
		}

		@Override
		public void onUpdateCountdownTimer(String timer) {
			label.setText(timer);
			label.bringToFront();
		}

		@Override
		public void onDisplayCloseButton() {
			label.setText("");
			label.setBackgroundDrawable(Drawables.CLOSE.decodeImage(getContext()));
			label.setOnClickListener(controller);
		}
	}
}
