/*
 * Hosts a single XAdView in a translucent full-window dialog so it can load an interstitial ad,
 * and passes that view's video, banner, load and click callbacks on to listeners the app sets. The
 * constructor builds the layout and the ad view. show() only starts the load; the window appears
 * later, when xAdShouldDisplay approves the content. While the dialog is showing, losing window
 * focus or the screen going off schedules a dismissal 20 seconds later, and regaining focus or the
 * screen coming on cancels it. Every dismissal runs releaseAdView and then notifies the
 * interstitial listener.
 */
package com.appnexus.oas.mobilesdk;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.appnexus.oas.mobilesdk.configuration.XAdSlotConfiguration;
import com.appnexus.oas.mobilesdk.errorhandler.XAdException;
import com.appnexus.oas.mobilesdk.listeners.IHibernationListener;
import com.appnexus.oas.mobilesdk.receiver.HibernationBroadcast;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class XInterstitialAdDialog extends Dialog implements IVideoAd, IBannerAd, IReceiveAd, IHibernationListener,
		IAdClickListener {
	private String pageName;

	private String position;

	private XAdView xAdView;

	/**
	 * Used as the log tag; it resolves to the runtime class's simple name.
	 */
	private String TAG = this.getClass().getSimpleName();

	private Context context;

	private IReceiveAd adListener;
	private IVideoAd videoAdListener;
	private IInterstitialAd interstitialAdListener;
	/**
	 * Non-null only while registered for screen broadcasts; the null check in registerForBroadCast
	 * relies on this to avoid registering twice.
	 */
	private BroadcastReceiver receiver;

	private String domainName;

	private String queryParams;

	private String keywordParams;

	private IHandleClickToAction adClickToActionListener;

	/**
	 * Created in the constructor with no looper argument, so it binds to the constructing thread's
	 * looper. Timer callbacks post through it so that dismiss runs on that thread instead of the
	 * Timer thread.
	 */
	private Handler handler;
	/**
	 * The pending 20-second dismissal, kept so that focus or screen-on events can cancel it.
	 */
	private TimerTask videoDismissTask;
	private Timer videoDismissTimer;
	private IAdClickListener adClickListener;

	/**
	 * Interstitial Ad dialog
	 * 
	 * @param context
	 *            the context of the application
	 * @param domainName
	 *            Domain Name of your app. You will be provided a domain name
	 *            when you set up your account. You can also define your own
	 *            domain name, the only restriction is that it needs to follow
	 *            a dot (.) format eg : example.com(formatted domain )
	 * @param pageName
	 *            Page Name of your app, e.g., : news. From this you will be
	 *            able to segregate statistics for different of activities from
	 *            your app. For example it would be nice to know how many ad
	 *            requests are coming from an article page or from a video
	 *            stream page of your app By this way you will be able to
	 *            identify which page generates more revenue for you. Page name
	 *            has to be formatted, no special characters are allowed.
	 * @param position
	 *            Position from where the ad is being requested, e.g., ad01. If
	 *            you app has multiple positions from where ads can be requested
	 *            , this variables helps you identify the particular positions
	 *            for which you want to get information about your requests.
	 * @param queryParams
	 *            Any query params. If you don't need any leave it with empty or
	 *            null
	 * @param keywordParams
	 *            Keyword Params
	 */
	public XInterstitialAdDialog(Context context, String domainName, String pageName, String position, String queryParams,
			String keywordParams) {
		// The translucent theme lets the activity behind show through the transparent layout and
		// ad view backgrounds.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		initializeInterstitialView(context, domainName, pageName, position, queryParams, keywordParams);
	}

	/**
	 * Listeners are read when each callback fires, so they may be set at any time. The exception
	 * is the click-to-action listener, which is copied to the ad view only in loadAd and so must
	 * be set before show().
	 */
	public void setAdListener(IReceiveAd adListener) {
		this.adListener = adListener;
	}

	public void setAdClickListener(IAdClickListener adClickListener) {
		this.adClickListener = adClickListener;

	}

	public void setVideoAdListener(IVideoAd adListener) {
		this.videoAdListener = adListener;

	}

	public void setClickToActionListener(IHandleClickToAction clickToActionListener) {
		this.adClickToActionListener = clickToActionListener;
	}

	public void setInterstitialAdListener(IInterstitialAd adListener) {
		this.interstitialAdListener = adListener;
	}

	public XAdSlotConfiguration getAdSlotConfiguration() {
		return xAdView != null ? xAdView.getAdSlotConfiguration() : null;
	}

	/**
	 * Does not display the window directly; super.show() is called later in displayInterstitial,
	 * and only if xAdShouldDisplay returns true.
	 */
	@Override
	public void show() {
		loadAd();
	}

	private void initializeInterstitialView(Context context, final String domainName, final String pageName,
			final String position, final String queryParams, final String keywordParams) {

		this.pageName = pageName;
		this.position = position;
		this.context = context;
		this.domainName = domainName;
		this.queryParams = queryParams;
		this.keywordParams = keywordParams;

		handler = new Handler();
		prepareInterstitialView();

		// Timer expiry, preroll finish, ad failure and banner close all end in dismiss, so cleanup
		// and the close callback are handled in one place.
		this.setOnDismissListener(new OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				XInterstitialAdDialog.this.releaseAdView();

				if (interstitialAdListener != null) {
					interstitialAdListener.onInterstitialAdClose();

				}
			}
		});
	}

	private void loadAd() {
		if (xAdView != null) {
			xAdView.setBackgroundColor(Color.TRANSPARENT);
			xAdView.getAdSlotConfiguration().setScalable(false);
			xAdView.getAdSlotConfiguration().setBannerRefreshInterval(0);
			xAdView.setAdClickToActionListener(adClickToActionListener);
			((RelativeLayout) findViewById(1)).removeView(xAdView);
			((RelativeLayout) findViewById(1)).addView(xAdView, 0);
			// Removing the view before re-adding it at index 0 avoids the IllegalStateException
			// that addView throws for a view that already has a parent, so repeated show() calls
			// are allowed.
			xAdView.loadInterstitialAd(domainName, pageName, position, queryParams, keywordParams);
		}
	}

	private void prepareInterstitialView() {
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout main = new RelativeLayout(getContext());
		// Id 1 is how loadAd and xAdShouldDisplay find this layout through findViewById(1);
		// changing it here breaks both.
		main.setId(1);
		main.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		main.setLayoutParams(params);
		setContentView(main);
		// The ad view is created once here but is attached to the layout only in loadAd.
		xAdView = getXAdView();

	}

	@SuppressWarnings("deprecation")
	private XAdView getXAdView() {
		// The ad view receives this dialog, and the lines below also register the dialog as its
		// video, click and banner listener. The dialog therefore sits between the ad view and the
		// app's listeners.
		XAdView xAdView = new XAdView(getContext(), this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		xAdView.setLayoutParams(lp);

		xAdView.setVideoAdListener(this);
		xAdView.setAdClickListener(this);
		xAdView.setBannerAdEventsListener(this);
		return xAdView;
	}

	/**
	 * Throws away any existing timer and task before creating new ones, so at most one dismissal
	 * is pending. For example, if focus is lost and the screen goes off 5 seconds later, the
	 * 20-second count restarts from the second event.
	 */
	private void scheduleDismissTask() {
		try {

			XLogUtil.d(TAG, "scheduleInterstitialDismissTask :::");

			clearInterstitialDismissTimer();

			// Always true here, because clearInterstitialDismissTimer has just set the field to
			// null.
			if (videoDismissTimer == null)
				videoDismissTimer = new Timer();

			cancelInterstitialDismissTask();

			// Dismisses the interstitial once it has stayed hidden for 20 seconds.
			TimerTask newVideoDismissTask = new TimerTask() {
				public void run() {
					// isShowing is checked inside the posted runnable because the dialog may
					// already have been dismissed during the 20-second wait.
					handler.post(new Runnable() {
						public void run() {
							XLogUtil.i(TAG, "dismissed :::");
							try {
								if (XInterstitialAdDialog.this.isShowing()) {
									XInterstitialAdDialog.this.dismiss();
								}
							} catch (Exception ex) {

							}
						}
					});
				}
			};

			// The delay is 20000 ms, which is 20 seconds. The task is stored so that
			// cancelInterstitialDismissTask can reach it.
			videoDismissTimer.schedule(newVideoDismissTask, 20000L);
			videoDismissTask = newVideoDismissTask;

		} catch (Exception ex) {
			XLogUtil.e(TAG, "Exception :::" + ex.getMessage());
		}
	}

	private void cancelInterstitialDismissTask() {
		if (videoDismissTask != null) {
			XLogUtil.d(TAG, "cancelInterstitialDismissTask () :::Interstitial Dismiss task cancelled");
			videoDismissTask.cancel();
			videoDismissTask = null;
		}
	}

	private void clearInterstitialDismissTimer() {

		if (videoDismissTimer != null) {
			XLogUtil.d(TAG, "clearInterstitialDismissTimer () :::Interstitial Dismiss timer cancelled");
			// A cancelled Timer cannot schedule again, so the field is nulled and
			// scheduleDismissTask builds a new Timer.
			videoDismissTimer.purge();
			videoDismissTimer.cancel();
			videoDismissTimer = null;
		}

	}

	/**
	 * The video callbacks from here on are relayed unchanged, and they are dropped when no video
	 * listener is set.
	 */
	public void onVideoPlay() {
		if (videoAdListener != null)
			videoAdListener.onVideoPlay();
	}


	public void onVideoPause(long currentPositionInMillis) {
		XLogUtil.d(TAG, " onVideoPause " + currentPositionInMillis);
		if (videoAdListener != null)
			videoAdListener.onVideoPause(currentPositionInMillis);
	}


	public void onVideoResume(long currentPositionInMillis) {
		if (videoAdListener != null)
			videoAdListener.onVideoResume(currentPositionInMillis);
	}

	public void onVideoSkip(long currentPositionInMillis) {
		if (videoAdListener != null)
			videoAdListener.onVideoSkip(currentPositionInMillis);
	}


	public void onMuteVideo() {
		if (videoAdListener != null)
			videoAdListener.onMuteVideo();
	}


	public void onUnMuteVideo() {
		if (videoAdListener != null)
			videoAdListener.onUnMuteVideo();
	}

	public void onQuartileFinish(int xVideoQuartile) {
		if (videoAdListener != null)
			videoAdListener.onQuartileFinish(xVideoQuartile);
	}

	public void onVideoPlayerEnterFullScreenMode() {
		if (videoAdListener != null)
			videoAdListener.onVideoPlayerEnterFullScreenMode();
	}

	public void onVideoPlayerExitFullScreenMode() {
		if (videoAdListener != null)
			videoAdListener.onVideoPlayerExitFullScreenMode();
	}

	public void onVideoPlayerRewind(long fromduration, long toduration) {
		if (videoAdListener != null)
			videoAdListener.onVideoPlayerRewind(fromduration, toduration);
	}

	public void onVideoClick(MotionEvent event) {
		if (videoAdListener != null) {
			videoAdListener.onVideoClick(event);
		}
	}

	/**
	 * Dismisses first, so releaseAdView and the interstitial close callback run before the video
	 * listener hears that the preroll finished.
	 */
	public void onPrerollAdFinished() {
		XLogUtil.d(this.getClass().getName(), "on Ad Finished ");
		if (super.isShowing()) {
			dismiss();
		}
		if (videoAdListener != null)
			videoAdListener.onPrerollAdFinished();
	}


	public void xAdLoaded(View v) {

		if (adListener != null) {
			adListener.xAdLoaded(v);
		}
	}


	/**
	 * Defaults to displaying when no app listener is set. The same decision controls showing the
	 * dialog and is returned to the ad view.
	 */
	public boolean xAdShouldDisplay(View view, WebView webView, String contentString) {
		boolean shouldDisplayAd = true;

		if (adListener != null) {
			shouldDisplayAd = adListener.xAdShouldDisplay(view, webView, contentString);
		}
		// Content without a WebView is shown over a black background instead of the transparent
		// one.
		if (webView == null) {
			findViewById(1).setBackgroundColor(Color.BLACK);
		}
		displayInterstitial(view, shouldDisplayAd);
		return shouldDisplayAd;
	}

	/**
	 * If the dialog was never shown, dismiss is skipped, so the interstitial close callback is not
	 * sent; only xAdFailed reaches the app.
	 */
	public void xAdFailed(View v, XAdException xAdError) {
		unregisterReceiver();
		if (super.isShowing()) {
			dismiss();
		}
		if (adListener != null) {
			adListener.xAdFailed(v, xAdError);
		}

	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		XLogUtil.d(TAG, "onDetachedFromWindow");
		unregisterReceiver();
	}

	/**
	 * Losing focus, for example when another window covers the dialog, starts the 20-second
	 * dismissal; regaining focus cancels it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		XLogUtil.d(TAG, "onWindowFocusChanged :" + hasFocus);
		if (hasFocus) {
			cancelInterstitialDismissTask();
			clearInterstitialDismissTimer();
		} else {
			scheduleDismissTask();
		}
	}


	/**
	 * Screen-on and screen-off mirror the focus handling: screen-off starts the 20-second
	 * dismissal and screen-on cancels it.
	 */
	public void onScreenDisplayOn() {
		XLogUtil.d(TAG, "onScreenDisplayOn: ");
		cancelInterstitialDismissTask();
		clearInterstitialDismissTimer();
	}


	public void onScreenDisplayOff() {
		XLogUtil.d(TAG, "onScreenDisplayOff: ");
		scheduleDismissTask();

	}

	/**
	 * Broadcast registration happens just before the first display, so screen events only affect
	 * an interstitial that is actually shown.
	 */
	private void displayInterstitial(View view, boolean shouldDisplayAd) {
		try {
			if (shouldDisplayAd && !super.isShowing()) {
				registerForBroadCast();
				super.show();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The filter covers screen on, screen off and ACTION_MAIN. The receiver is built with this
	 * dialog as its IHibernationListener.
	 */
	private void registerForBroadCast() {
		try {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_MAIN);

			if (receiver == null) {
				receiver = new HibernationBroadcast(this);
				context.registerReceiver(receiver, filter);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Nulling the field after unregistering makes repeated calls from xAdFailed,
	 * onDetachedFromWindow and releaseAdView harmless.
	 */
	private void unregisterReceiver() {
		try {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
				XLogUtil.d(TAG, "UnregisterReceiver : Interstitial");
			}

		} catch (Exception ex) {

			XLogUtil.e(TAG, "UnregisterReceiver Exception: " + ex.getMessage());
		}
	}


	public void onBannerAdExpand(XAdView view) {
		// not needed
	}


	/**
	 * The ad view's close action dismisses the dialog, which triggers releaseAdView and the close
	 * callback.
	 */
	public void onBannerClosed() {
		XLogUtil.i(TAG, "Interstitial ad closed");
		dismiss();
	}

	public void onBannerResize(int height, int width) {
		// not needed

	}

	/**
	 * Stops this dialog's timer and receiver first, then the ad view's receiver, tasks and timers,
	 * and finally removes its children. The xAdView reference is kept, so a later show() reloads
	 * the same view through loadAd.
	 */
	private void releaseAdView() {
		XLogUtil.i(TAG, "releaseAdView ");

		cancelInterstitialDismissTask();
		clearInterstitialDismissTimer();
		unregisterReceiver();

		if (xAdView != null) {
			xAdView.unregisterReceiver();
			xAdView.cancelMemoryTask();
			xAdView.cancelTask();
			xAdView.clearAdView();
			xAdView.clearTimer();
			xAdView.removeAllViews();
		}

	}

	/***
	 * This methods returns the SDK version
	 * 
	 * 
	 */

	public static String getSDKVersion() {
		String SDK_VERSION = "1.3.7";
		return SDK_VERSION;
	}

	/**
	 * The click callbacks below are forwarded only when an app listener is set; otherwise they are
	 * dropped.
	 */
	public void onBrowserOpen(XAdView adView) {
		if (adClickListener != null) {
			adClickListener.onBrowserOpen(adView);
			XLogUtil.d(TAG, "onBrowserOpen");
		}
	}

	public void onBrowserClose(XAdView adView) {
		if (adClickListener != null) {
			adClickListener.onBrowserClose(adView);
		}
	}

	public void onLeaveApplication(XAdView adView) {
		if (adClickListener != null) {
			adClickListener.onLeaveApplication(adView);
			XLogUtil.d(TAG, "onLeaveApplication");
		}
	}

}
