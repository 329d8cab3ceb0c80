/*
 * Plays a VAST linear video ad inside a host VideoView, either as a pre-roll fetched through
 * XAdManager or as an interstitial already held in the shared XCaching list. Once an ad is loaded
 * and the host's xAdShouldDisplay allows it, initializeVideoPlayer starts playback and a 50 ms
 * progress runnable on the main Handler; onPrepared then reads the duration and skip offset that
 * this runnable counts down while it fires quartile tracking. Player actions such as start, pause,
 * mute, fullscreen, skip and click each ping the matching tracking URLs through adTracker and
 * notify the IVideoAd listener. Timers for low-memory checks and for dismissal after the screen
 * goes off post their work back to the Handler, and resetVideoView tears the player down, clears
 * the cache and reports onPrerollAdFinished.
 */
package com.appnexus.oas.mobilesdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.appnexus.oas.mobilesdk.adcontroller.adgenerator.XMraidConfiguration;
import com.appnexus.oas.mobilesdk.admanager.XAdManager;
import com.appnexus.oas.mobilesdk.admanager.XCaching;
import com.appnexus.oas.mobilesdk.configuration.XAdSlotConfiguration;
import com.appnexus.oas.mobilesdk.errorhandler.XAdException;
import com.appnexus.oas.mobilesdk.listeners.IHibernationListener;
import com.appnexus.oas.mobilesdk.listeners.IUpdateCountdownTimerListener;
import com.appnexus.oas.mobilesdk.model.LinearAdModel;
import com.appnexus.oas.mobilesdk.model.TrackingModel;
import com.appnexus.oas.mobilesdk.model.VideoClickModel;
import com.appnexus.oas.mobilesdk.receiver.HibernationBroadcast;
import com.appnexus.oas.mobilesdk.requestenrichment.XDeviceInformation;
import com.appnexus.oas.mobilesdk.tracker.XAdTracker;
import com.appnexus.oas.mobilesdk.ui.custom.XInAppBrowser;
import com.appnexus.oas.mobilesdk.ui.custom.XInAppBrowserMaterialDesign;
import com.appnexus.oas.mobilesdk.ui.custom.XVideoControllerView;
import com.appnexus.oas.mobilesdk.utilities.Drawables;
import com.appnexus.oas.mobilesdk.utilities.MemoryManager;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;
import com.appnexus.oas.mobilesdk.utilities.XUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the media-player control for XVideoControllerView, the IReceiveAd
 * listener of XAdManager, the skip view's click listener, the video view's touch and gesture
 * listener and the screen on/off hibernation listener, so all of these share the fields below.
 */
public class XVideoAdController implements MediaPlayer.OnCompletionListener,
		XVideoControllerView.IMediaPlayerControl, IReceiveAd,
		MediaPlayer.OnPreparedListener, View.OnClickListener,
		View.OnTouchListener, IHibernationListener, GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {
	/**
	 * Quartile thresholds are fractions of the duration, and the comparison is strict: with a
	 * 30000 ms video the first quartile fires once the position passes 7500 ms.
	 */
	private static final float FIRST_QUARTER_MARKER = .25f;
	private static final float MID_POINT_MARKER = .50f;
	private static final float THIRD_QUARTER_MARKER = .75f;

	private String TAG = getClass().getSimpleName();

	/**
	 * Static, so every controller instance shares it. It holds the skip point as a fraction of the
	 * duration. The value 1.1, used when the ad gives no skip offset, is larger than any position
	 * fraction. It is written in onPrepared and setSkipOffset.
	 */
	private static float SKIP_OFFSET = 1.1f;

	private VideoView videoView;
	private XVideoControllerView videoControllerView;
	private RelativeLayout relativeLayout;
	private LinearAdModel linearAdModel;

	/**
	 * Keeps the progress runnable re-posting itself. It is cleared by stopProgressChecker,
	 * resetVideoView and resetVideoSurface.
	 */
	private boolean isVideoProgressShouldBeChecked;
	/**
	 * These flags latch the quartile events so that each one fires at most once. Nothing in this
	 * class clears them.
	 */
	private boolean isSecondMarkHit;
	private boolean isFirstMarkHit;
	private boolean isThirdMarkHit;
	/**
	 * Lets start() tell a resume from a first start. pause() sets it and start() clears it.
	 */
	private boolean isPaused;
	/*
	 * This variables define if ad is pre-roll.
	 */
	private boolean isPreroll;

	/**
	 * Captured in onPrepared. mute and unMute do nothing while it is still null.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Built in initializeVideoPlayer. The same reference must be kept so that stopProgressChecker
	 * can remove it from the handler.
	 */
	private Runnable videoProgressCheckerRunnable;

	/**
	 * Set by the hibernation callbacks. onPrepared skips seeking to videoPausePosition while it is
	 * true.
	 */
	protected boolean isScreenDisplayOff;

	/**
	 * Created in onPrepared. onTouch forwards every event to it, so that confirmed single taps
	 * reach onSingleTapConfirmed.
	 */
	private GestureDetectorCompat mDetector;

	/**
	 * A no-argument Handler binds to the constructing thread's looper. Timer tasks post through it
	 * so that resetVideoView and the view updates run on that thread and not on a Timer thread.
	 */
	private Handler handler = new Handler();
	private Context context;
	private XAdTracker adTracker;

	/**
	 * Runs the low-memory check every 20 s. cancelTask cancels and nulls both the timer and its
	 * task, because a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer memoryCheckTimer;
	/**
	 * One-shot timer for the dismissal after the screen turns off. Only its task is ever
	 * cancelled; the timer itself is kept and reused.
	 */
	private Timer videoDismissTimer;
	private TimerTask memoryCheckTask;
	private TimerTask videoDismissTask;
	private boolean isFullscreen;

	/**
	 * The last whole second of playback seen by the progress runnable. The countdown steps only
	 * when the current second is greater than this value, so it moves at most once per check.
	 */
	private int updateCounter;
	/**
	 * Set by mute, and cleared by unMute, initializeVideoPlayer and trackCompleteAdEvent.
	 */
	private boolean isMute;
	private Intent inAppBrowserIntent;
	/**
	 * Set when a click-through leaves for a browser. The surfaceCreated callbacks read it when the
	 * surface comes back, report onBrowserClose and onPrerollAdFinished, and then clear it.
	 */
	private boolean isFromBrowser;
	/**
	 * Duration in milliseconds, taken in onPrepared. It stays 0 until then, so before preparation
	 * the progress runnable only reschedules itself.
	 */
	private double videoLength;
	/**
	 * Seconds left before skipping or closing becomes possible. onPrepared sets it, and the
	 * progress runnable decrements it once per elapsed second.
	 */
	private int skipOffsetValue;
	private IUpdateCountdownTimerListener updateCountdownTimerListener;
	/**
	 * True when playback came through showInterstitialVideoAd. It routes the countdown to
	 * updateCountdownTimerListener instead of txtSkipAd, and it keeps teardown from touching
	 * txtSkipAd, which that path never creates.
	 */
	public boolean isVastInterstitial;
	/**
	 * Only showInterstitialVideoAd assigns this. In the pre-roll path it stays null, so
	 * handleAdFinishScenario takes the non-INTERSTITIAL branch.
	 */
	private XMraidConfiguration.PLACEMENT_TYPES placementType;
	private static final long VIDEO_PROGRESS_TIMER_CHECKER_DELAY = (long) 50;
	/**
	 * Position saved when a tap opens the click-through. onPrepared seeks to it, or to 0 if no tap
	 * has recorded one, while the screen is on.
	 */
	private int videoPausePosition;
	/**
	 * Registered in registerForBroadCast. unregisterReceiver nulls it, so a second teardown skips
	 * the unregister call.
	 */
	private BroadcastReceiver mReceiver;
	/**
	 * Created only in requestPrerollAd. xAdLoaded calls handleTrackingRequest on it after playback
	 * starts.
	 */
	private XAdManager mXAdManager = null;
	/**
	 * resetVideoView nulls this listener after its final onPrerollAdFinished, so no further video
	 * callbacks reach the host.
	 */
	private IVideoAd videoAdListener;
	private IReceiveAd adListener;
	private IAdClickListener adClickListener;
	/**
	 * Created by adSkipButton in the pre-roll path only. It carries id 10011, the value onClick
	 * checks, and it shows the countdown text first and the close image afterwards.
	 */
	private TextView txtSkipAd;
	private XAdSlotConfiguration xAdSlotConfiguration;
	/**
	 * Static, so it is shared across instances. A click on the skip view sets it, and each request
	 * or show call clears it. While it is set, mute and unMute ignore calls.
	 */
	public static boolean isSkipped;
	public static final int DEFAULT_VIDEO_DURATION_FOR_CLOSE_BUTTON = 5000;
	public static final int MAX_VIDEO_DURATION_FOR_CLOSE_BUTTON = 15000;

	/**
	 * The same listener object is passed to requestAudioFocus and abandonAudioFocus, which is how
	 * abandoning releases that specific request. Focus changes are only logged.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			XLogUtil.i(TAG, "Focus change: " + focusChange);
		}
	};

	/**
	 * Any of the three listeners may be null, because every use below checks for null first. The
	 * default slot configuration created here is replaced when showInterstitialVideoAd receives
	 * one.
	 */
	public XVideoAdController(IVideoAd videoAdListener,
			IReceiveAd adListener, IAdClickListener adClickListener) {
		this.videoAdListener = videoAdListener;
		this.adListener = adListener;
		this.adClickListener = adClickListener;
		xAdSlotConfiguration = new XAdSlotConfiguration();
	}

	/**
	 * Registers the receiver for screen on/off broadcasts
	 */
	private void registerForBroadCast() {
		// The receiver listens for screen on, screen off and ACTION_MAIN, and HibernationBroadcast
		// is given this controller as its IHibernationListener.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_MAIN);
		mReceiver = new HibernationBroadcast(this);
		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * Allows the requesting ad to initialize videoView and request for an ad
	 * 
	 * @param context
	 * @param videoView
	 * @param relativeLayout
	 * @param domainName
	 * @param pageName
	 * @param position
	 * @param queryParams
	 * @param keywordParams
	 */
	public void requestPrerollAd(Context context, VideoView videoView,
			RelativeLayout relativeLayout, String domainName, String pageName,
			String position, String queryParams, String keywordParams) {
		// The context, view and layout must be stored first, because adSkipButton and every later
		// callback read these fields.
		this.context = context;
		this.videoView = videoView;
		this.relativeLayout = relativeLayout;
		isVastInterstitial = false;
		isSkipped = false;
		isFromBrowser = false;
		// Creates the skip text view before the ad request, so that it exists by the time
		// onPrepared writes the countdown into it.
		adSkipButton();
		videoView.setOnCompletionListener(this);
		// When the surface is destroyed, audio focus is given back and the shared cache is
		// cleared. When the surface is recreated after a browser visit, the host receives
		// onBrowserClose followed by onPrerollAdFinished.
		videoView.getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				XLogUtil.d(TAG, "requestPrerollAd surfaceDestroyed ");
				resumeMusicFromOtherApps();
				XCaching.getInstance().clear();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				XLogUtil.d(TAG, "requestPrerollAd surfaceCreated "
						+ isFromBrowser);
				if (isFromBrowser) {
					if (adClickListener != null) {
						adClickListener.onBrowserClose(null);
						XLogUtil.d(TAG, "onBrowserClose");
					}
					isFromBrowser = false;
					if (videoAdListener != null) {
						videoAdListener.onPrerollAdFinished();
					}
				}

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {

			}
		});
		videoView.setOnPreparedListener(this);
		// Returning true tells MediaPlayer that the error was handled, so the completion listener
		// is not also invoked. The same finish path runs here instead.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				XLogUtil.e(TAG, "onError what:" + what);
				XLogUtil.e(TAG, "onError extra:" + extra);
				handleAdFinishScenario();
				return true;
			}
		});

		// The manager reports back through this controller's xAdLoaded and xAdFailed. It is built
		// with the INTERSTITIAL placement, while this controller's own placementType stays unset.
		mXAdManager = new XAdManager(context, this, null,
				XMraidConfiguration.PLACEMENT_TYPES.INTERSTITIAL, xAdSlotConfiguration);
		// The position becomes the site id with an "@" prefix; for example "top" becomes "@top".
		String siteId = "@" + position;
		mXAdManager.sendAdRequest(domainName, pageName,
				siteId, queryParams, keywordParams);
		// The screen receiver and the memory check start as soon as the request is sent, before
		// any ad has loaded.
		registerForBroadCast();
		scheduleMemoryCheck();
	}

	/**
	 * Shows the interstial video ad.
	 * 
	 * @param context
	 * @param videoView
	 * @param relativeLayout
	 * @param placementType
	 * @param xAdSlotConfiguration
	 */
	protected void showInterstitialVideoAd(Context context,
			VideoView videoView, RelativeLayout relativeLayout,
			XMraidConfiguration.PLACEMENT_TYPES placementType, XAdSlotConfiguration xAdSlotConfiguration) {
		// No ad request is made here and no skip view is created. The ad must already be the first
		// entry of the XCaching list, and the countdown goes to updateCountdownTimerListener.
		this.placementType = placementType;
		this.context = context;
		this.videoView = videoView;
		this.relativeLayout = relativeLayout;
		this.xAdSlotConfiguration = xAdSlotConfiguration;
		isVastInterstitial = true;
		isSkipped = false;
		isFromBrowser = false;
		videoView.setOnCompletionListener(this);
		videoView.getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				XLogUtil.d(TAG, "requestPrerollAd surfaceDestroyed ");
				resumeMusicFromOtherApps();
				XCaching.getInstance().clear();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				XLogUtil.d(TAG, "requestPrerollAd surfaceCreated "
						+ isFromBrowser);
				if (isFromBrowser) {
					if (adClickListener != null) {
						adClickListener.onBrowserClose(null);
						XLogUtil.d(TAG, "onBrowserClose");
					}
					isFromBrowser = false;
					if (videoAdListener != null) {
						videoAdListener.onPrerollAdFinished();
					}
				}

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {

			}
		});
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				XLogUtil.e(TAG, "onError what:" + what);
				XLogUtil.e(TAG, "onError extra:" + extra);
				handleAdFinishScenario();
				return true;
			}
		});
		// If the cached list is null or empty, nothing plays and no memory check is scheduled.
		if (XCaching.getInstance().linearAdModelArrayList != null
				&& XCaching.getInstance().linearAdModelArrayList.size() > 0) {
			linearAdModel = XCaching.getInstance().linearAdModelArrayList.get(0);
			Boolean shouldDisplayAd = true;
			if (adListener != null) {
				linearAdModel = XCaching.getInstance().linearAdModelArrayList
						.get(0);
				// An unmeasured view reports width 0, so the screen width is used instead. That
				// width, converted to pixels, selects which media file URL is offered to the host.
				int videoViewWidth = videoView.getWidth() == 0 ? XDeviceInformation
						.getScreenWidth(context) : videoView.getWidth();
				Uri vastVideoUri = Uri.parse(XUtility.getVASTVideoURL(
						linearAdModel.getMediaFilesArrayList(),
						XUtility.getPixelSize(context, videoViewWidth)));
				shouldDisplayAd = adListener.xAdShouldDisplay(videoView, null,
						vastVideoUri.toString());
			}

			// A veto from the host tears everything down through resetVideoView, which also
			// reports onPrerollAdFinished.
			if (shouldDisplayAd) {
				initializeVideoPlayer();
			} else {
				resetVideoView();
			}
			scheduleMemoryCheck();
		}
	}

	/**
	 * Set the updateCountdownTimerListener used for updating countdown timer
	 * 
	 * @param updateCountdownTimerListener
	 */
	public void setUpdateCountdownTimerListener(
			IUpdateCountdownTimerListener updateCountdownTimerListener) {
		this.updateCountdownTimerListener = updateCountdownTimerListener;
	}

	public XAdSlotConfiguration getAdSlotConfiguration() {
		return xAdSlotConfiguration;
	}

	/**
	 * Places the skip text at the top right, aligned with the top of the video view. The fixed id
	 * 10011 is what onClick matches when the view is tapped.
	 */
	private void adSkipButton() {
		txtSkipAd = new TextView(context);
		txtSkipAd.setId(10011);
		txtSkipAd.setTextSize(20);
		txtSkipAd.setTypeface(null, Typeface.BOLD);
		txtSkipAd.setPadding(XUtility.getSizeInDP(context, 0),
				XUtility.getSizeInDP(context, 0),
				XUtility.getSizeInDP(context, 0),
				XUtility.getSizeInDP(context, 0));

		RelativeLayout.LayoutParams adSkipParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		adSkipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		adSkipParams.addRule(RelativeLayout.RIGHT_OF, videoView.getId());
		adSkipParams.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
		txtSkipAd.setLayoutParams(adSkipParams);
		relativeLayout.addView(txtSkipAd);
		txtSkipAd.setVisibility(View.VISIBLE);
	}

	/**
	 * Chooses the media file that best fits the view width in pixels, falling back to the screen
	 * width when the view is unmeasured, and then starts playback. isPreroll is set here, which is
	 * what lets handleAdFinishScenario tear down in the non-interstitial placement.
	 */
	private void playPrerollAd() {
		int videoViewWidth = videoView.getWidth() == 0 ? XDeviceInformation
				.getScreenWidth(context) : videoView.getWidth();
		Uri vastVideoUri = Uri.parse(XUtility.getVASTVideoURL(
				linearAdModel.getMediaFilesArrayList(),
				XUtility.getPixelSize(context, videoViewWidth)));
		videoView.setVideoURI(vastVideoUri);
		videoView.requestFocus();
		start();
		isPreroll = true;
	}

	/**
	 * Completion shares the finish path with the error listener.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		handleAdFinishScenario();
	}

	/**
	 * Handle the scenario when the Ad finishes.
	 */
	private void handleAdFinishScenario() {
		resumeMusicFromOtherApps();
		if (placementType != XMraidConfiguration.PLACEMENT_TYPES.INTERSTITIAL) {
			if (isPreroll) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						XLogUtil.d("onCompletion", "onCompletion isPreroll 1"
								+ isPreroll);
						cancelTask();
						trackCompleteAdEvent();
						resetVideoView();
						collapseFullScreen();
					}
				}, 100);
			}
		} else {
			XLogUtil.d("onCompletion", "onCompletion isPreroll 2" + isPreroll);
			handler.post(new Runnable() {
				@Override
				public void run() {
					cancelTask();
					trackCompleteAdEvent();
					if (videoAdListener != null) {
						videoAdListener.onPrerollAdFinished();
					}
				}
			});
		}
	}

	/**
	 * Restores a wrap-content layout centred in the parent. The chain of layout and invalidate
	 * calls makes the view re-measure and redraw with the new params.
	 */
	protected void collapseFullScreen() {
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (Configuration.ORIENTATION_LANDSCAPE == context.getResources()
				.getConfiguration().orientation) {
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

		} else {
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		videoView.setLayoutParams(rlp);
		videoView.requestLayout();
		videoView.forceLayout();
		videoView.postInvalidate();
		videoView.refreshDrawableState();
		videoView.requestFocus();
		videoView.invalidate();
	}

	/**
	 * Also stops the progress checker, so no countdown or quartile ticks follow completion. It
	 * reads linearAdModel, which has been set whenever adTracker is non-null.
	 */
	private void trackCompleteAdEvent() {
		XLogUtil.d("trackCompleteAdEvent", "trackCompleteAdEvent ");
		isMute = false;
		if (adTracker != null) {
			adTracker.pingOnBackgroundThread(XUtility.getVastEventURLList(
					linearAdModel.getTrackingEventArrayList(), "complete"),
					context);
		}
		stopProgressChecker();
	}

	/**
	 * Clearing the flag matters as well as removing the callback: a runnable that is already
	 * executing checks the flag before it re-posts itself.
	 */
	private void stopProgressChecker() {
		isVideoProgressShouldBeChecked = false;
		handler.removeCallbacks(videoProgressCheckerRunnable);
	}

	/**
	 * Starts or resumes the video playback.
	 */
	@Override
	public void start() {
		pauseMusicFromOtherApps();
		videoView.start();
		if (isPaused()) {
			if (adTracker != null) {
				adTracker.pingOnBackgroundThread(getVastEventURLList(
						linearAdModel.getTrackingEventArrayList(), "resume"),
						context);
			}
			if (videoAdListener != null) {
				videoAdListener.onVideoResume(getCurrentPosition());
			}
		} else {
			if (adTracker != null) {
				adTracker.pingOnBackgroundThread(getVastEventURLList(
						linearAdModel.getTrackingEventArrayList(), "start"),
						context);
			}
			if (videoAdListener != null) {
				videoAdListener.onVideoPlay();
			}
		}
		isPaused = false;
	}

	/**
	 * Requests transient focus only on API 11 or later and only when other music is active;
	 * otherwise it does nothing.
	 */
	private void pauseMusicFromOtherApps() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
					.isMusicActive()) {
				// the first parameter "audioFocusListener" also allows you to
				// receive a callback when the audio focus changes
				((AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE))
						.requestAudioFocus(audioFocusListener,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			}
		}
	}

	/**
	 * Allows the video view to resume music from other apps
	 */
	private void resumeMusicFromOtherApps() {
		XLogUtil.i(TAG, "Resume music from other apps");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
					.isMusicActive()) {
				((AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE))
						.abandonAudioFocus(audioFocusListener);
			}
		}
	}

	/**
	 * Collects the URLs of every tracking entry whose event name matches, ignoring case, in list
	 * order and keeping duplicates. For example, entries start, START and pause queried with
	 * "start" give two URLs; if nothing matches the result is an empty list.
	 */
	private List<String> getVastEventURLList(
			ArrayList<TrackingModel> trackingEventArrayList, String event) {
		int numberOfEventHit = trackingEventArrayList.size();
		ArrayList<String> eventsList = new ArrayList<String>();
		for (int counter = 0; counter < numberOfEventHit; counter++) {
			TrackingModel trackingModel = trackingEventArrayList.get(counter);
			if (trackingModel.getEvent().equalsIgnoreCase(event)) {
				eventsList.add(trackingModel.getURL());
			}
		}
		return eventsList;
	}

	/**
	 * Pauses the video playback.
	 */
	@Override
	public void pause() {
		videoView.pause();
		resumeMusicFromOtherApps();
		isPaused = true;
		if (adTracker != null) {
			adTracker.pingOnBackgroundThread(getVastEventURLList(
					linearAdModel.getTrackingEventArrayList(), "pause"),
					context);
		}
		if (videoAdListener != null) {
			videoAdListener.onVideoPause(getCurrentPosition());
		}

	}

	@Override
	public boolean isPaused() {
		return isPaused;
	}

	@Override
	public int getDuration() {
		return videoView.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return videoView.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		videoView.seekTo(pos);
	}

	/**
	 * Used to determines whether the video is playing or not.
	 */
	@Override
	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public boolean isFullScreen() {
		return isFullscreen;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void toggleFullScreen() {
		XLogUtil.d("toggleFullScreen",
				"toggleFullScreen W & H " + videoView.getWidth() + " & "
						+ videoView.getHeight());
		XLogUtil.d(
				"toggleFullScreen",
				"toggleFullScreen DW & DH "
						+ XDeviceInformation.getScreenWidth(context) + " & "
						+ XDeviceInformation.getScreenHeight(context));
		if (isFullscreen) {
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (Configuration.ORIENTATION_LANDSCAPE == context.getResources()
					.getConfiguration().orientation) {
				rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			} else {
				rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			videoView.setLayoutParams(rlp);
			videoView.requestLayout();
			videoView.forceLayout();
			videoView.postInvalidate();
			videoView.refreshDrawableState();
			videoView.requestFocus();
			videoView.invalidate();
			relativeLayout.removeView(videoControllerView);
			RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (Configuration.ORIENTATION_LANDSCAPE == context.getResources()
					.getConfiguration().orientation) {
				rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else {
				rparams.addRule(RelativeLayout.BELOW, videoView.getId());
			}
			videoControllerView.setLayoutParams(rparams);
			relativeLayout.addView(videoControllerView);
			videoControllerView.setVisibility(View.VISIBLE);
			// The controls are shown when no skip view exists, as in the interstitial path, or
			// while it is still visible, that is before a reset has hidden it.
			if (txtSkipAd == null || txtSkipAd.getVisibility() == View.VISIBLE) {
				videoControllerView.show();
			}
			isFullscreen = false;
			if (adTracker != null) {
				adTracker.pingOnBackgroundThread(getVastEventURLList(
						linearAdModel.getTrackingEventArrayList(), "exitFullscreen"),
						context);
			}
			if (videoAdListener != null) {
				videoAdListener.onVideoPlayerExitFullScreenMode();
			}
		} else {
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			videoView.setLayoutParams(rlp);
			videoView.requestLayout();
			videoView.forceLayout();
			videoView.postInvalidate();
			videoView.refreshDrawableState();
			videoView.requestFocus();
			videoView.invalidate();

			relativeLayout.removeView(videoControllerView);
			RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (Configuration.ORIENTATION_LANDSCAPE == context.getResources()
					.getConfiguration().orientation) {
				rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else {
				rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			videoControllerView.setLayoutParams(rparams);
			relativeLayout.addView(videoControllerView);
			videoControllerView.setVisibility(View.VISIBLE);
			if (txtSkipAd == null || txtSkipAd.getVisibility() == View.VISIBLE) {
				videoControllerView.show();
			}
			isFullscreen = true;
			if (adTracker != null) {
				adTracker.pingOnBackgroundThread(getVastEventURLList(
						linearAdModel.getTrackingEventArrayList(),
						"fullscreen"), context);
			}
			if (videoAdListener != null) {
				videoAdListener.onVideoPlayerEnterFullScreenMode();
			}
		}
	}

	/**
	 * Has no effect before onPrepared has captured the player, or after a skip. A volume of 0 on
	 * both channels silences the ad without pausing it.
	 */
	@Override
	public void mute() {
		if (mediaPlayer != null && !isSkipped) {
			isMute = true;
			mediaPlayer.setVolume(0, 0);
			if (adTracker != null) {
				adTracker.pingOnBackgroundThread(getVastEventURLList(
						linearAdModel.getTrackingEventArrayList(), "mute"),
						context);
			}
			if (videoAdListener != null) {
				videoAdListener.onMuteVideo();
			}
		}
	}

	@Override
	public boolean isMute() {
		return isMute;
	}

	/**
	 * Restores full volume on both channels under the same conditions as mute.
	 */
	@Override
	public void unMute() {
		if (mediaPlayer != null && !isSkipped) {
			isMute = false;
			mediaPlayer.setVolume(1, 1);
			if (adTracker != null) {
				adTracker.pingOnBackgroundThread(getVastEventURLList(
						linearAdModel.getTrackingEventArrayList(),
						"unmute"), context);
			}
			if (videoAdListener != null) {
				videoAdListener.onUnMuteVideo();
			}
		}
	}

	/**
	 * Only pings and notifies while the video is playing. It performs no seek of its own.
	 */
	@Override
	public void rewind() {
		if (videoView.isPlaying()) {
			if (adTracker != null) {
				adTracker.pingOnBackgroundThread(getVastEventURLList(
						linearAdModel.getTrackingEventArrayList(), "rewind"),
						context);
			}
			if (videoAdListener != null) {
				videoAdListener.onVideoPlayerRewind(getCurrentPosition(),
						getCurrentPosition());
			}
		}
	}

	/**
	 * Loads ad in video slot
	 */
	@Override
	public void xAdLoaded(final View xAdView) {
		// The work is posted to the handler, so the view calls run on the handler's thread
		// whichever thread delivers this callback. If the cached list is null or empty, nothing
		// happens.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (XCaching.getInstance().linearAdModelArrayList != null
						&& XCaching.getInstance().linearAdModelArrayList.size() > 0) {
					XLogUtil.i("VIDEO", "xAdLoaded");
					linearAdModel = XCaching.getInstance().linearAdModelArrayList
							.get(0);
					Boolean shouldDisplayAd = true;
					if (adListener != null) {
						adListener.xAdLoaded(xAdView);
						linearAdModel = XCaching.getInstance().linearAdModelArrayList
								.get(0);
						int videoViewWidth = videoView.getWidth() == 0 ? XDeviceInformation
								.getScreenWidth(context) : videoView
								.getWidth();
						// The host can veto display through xAdShouldDisplay.
						shouldDisplayAd = adListener.xAdShouldDisplay(videoView, null, null);
					}
					// handleTrackingRequest runs only after playback has been initialized, and
					// only when the host allowed display.
					if (shouldDisplayAd) {
						initializeVideoPlayer();
						mXAdManager.handleTrackingRequest();
					} else {
						resetVideoView();
					}
				}
			}
		});
	}

	/**
	 * As the manager's own listener this controller never vetoes an ad. The host's decision is
	 * asked separately in xAdLoaded and showInterstitialVideoAd.
	 */
	@Override
	public boolean xAdShouldDisplay(View xAdView, WebView adWebView,
			String expandURL) {
		return true;
	}

	/**
	 * Allows the video view to schedule memory check which will destroy the
	 * video view under low memory conditions
	 */
	protected void scheduleMemoryCheck() {
		// Any earlier task and timer are cancelled first, so only one periodic check exists. The
		// check runs immediately and then every 20000 ms, and it posts to the handler so that a
		// low-memory reset runs on that thread. Scheduling errors are only logged.
		final MemoryManager mm = new MemoryManager(context);
		try {
			cancelTask();
			if (memoryCheckTimer == null) {
				memoryCheckTimer = new Timer();
			}
			TimerTask newMemoryCheckTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (mm.isOnLowMemory()) {
								resetVideoView();
							}
						}
					});
				}
			};
			memoryCheckTimer.scheduleAtFixedRate(newMemoryCheckTask, 0, 20000);
			memoryCheckTask = newMemoryCheckTask;
		} catch (Exception e) {
			XLogUtil.d(getClass().getName(), "Exception :::" + e.getMessage());
		}
	}

	/**
	 * Cancels the memory check timer
	 */
	private void cancelTask() {
		XLogUtil.d(getClass().getName(), "cancelTask () called");
		if (memoryCheckTask != null) {
			XLogUtil.d(getClass().getName(),
					"cancelTask () :::memoryCheck task cancelled");
			memoryCheckTask.cancel();
			memoryCheckTask = null;
		}
		if (memoryCheckTimer != null) {
			memoryCheckTimer.purge();
			memoryCheckTimer.cancel();
			memoryCheckTimer = null;
		}
	}

	/**
	 * Handles the video playback and display video controllers
	 */
	protected void initializeVideoPlayer() {
		if (txtSkipAd != null) {
			txtSkipAd.setBackgroundDrawable(null);
		}
		adTracker = new XAdTracker(xAdSlotConfiguration);
		playPrerollAd();
		videoView.setId(10012);
		isMute = false;
		isVideoProgressShouldBeChecked = true;
		XLogUtil.i(TAG, "initializeVideoPlayer");
		videoControllerView = new XVideoControllerView(context, videoView
				.getId(), relativeLayout);
		videoProgressCheckerRunnable = new Runnable() {
			@Override
			public void run() {
				// Whole seconds of playback are compared with updateCounter, so the countdown
				// advances once for each second that passes.
				if (videoLength > 0) {
					int currentPosition = getCurrentPosition() / 1000;
					if (currentPosition > updateCounter) {
						// Interstitial countdown: the listener receives the remaining time, which
						// is then decremented. Starting from 5, it receives 5, 4, 3, 2, 1, 0, and
						// on the sixth second the value becomes -1, seeking is re-enabled and
						// onDisplayCloseButton is called. Because the value keeps falling, that
						// call repeats on each later second.
						if (isVastInterstitial) {
							if (updateCountdownTimerListener != null) {
								videoControllerView.progressBar
										.setEnabled(false);
								updateCountdownTimerListener
										.onUpdateCountdownTimer(XUtility
												.convertIntToHHSS(skipOffsetValue));
							}
							skipOffsetValue--;
							if (skipOffsetValue < 0) {
								videoControllerView.progressBar
										.setEnabled(true);
								if (updateCountdownTimerListener != null) {
									updateCountdownTimerListener
											.onDisplayCloseButton();
								}
							}
						} else {
							// Pre-roll countdown: the text shows one second less than the
							// remaining value before decrementing. Starting from 3, it shows 2, 1
							// and 0; on the third second the value reaches 0, the text is cleared,
							// the close image appears and a tap on it becomes a skip through
							// onClick.
							videoControllerView.progressBar.setEnabled(false);
							setCloseButtonImage(null);
							txtSkipAd.setText(XUtility
									.convertIntToHHSS(skipOffsetValue - 1)
									+ "  ");
							skipOffsetValue--;
							if (skipOffsetValue <= 0) {
								videoControllerView.progressBar
										.setEnabled(true);
								txtSkipAd.setText("");
								setCloseButtonImage(Drawables.CLOSE
										.decodeImage(context));
								txtSkipAd.setOnClickListener(XVideoAdController.this);
								txtSkipAd.bringToFront();
							}
						}
					}
					updateCounter = currentPosition;
					// Both operands are in milliseconds, so the ratio is a fraction of playback.
					// Each threshold pings its quartile event once and reports 1, 2 or 3 to the
					// listener.
					double currentMarker = getCurrentPosition() / videoLength;
					if (currentMarker > FIRST_QUARTER_MARKER
							&& !isFirstMarkHit) {
						isFirstMarkHit = true;
						if (adTracker != null) {
							adTracker.pingOnBackgroundThread(
									getVastEventURLList(linearAdModel
											.getTrackingEventArrayList(),
											"firstQuartile"), context);
						}
						if (videoAdListener != null) {
							videoAdListener.onQuartileFinish(1);
						}
					}
					if (currentMarker > MID_POINT_MARKER && !isSecondMarkHit) {
						isSecondMarkHit = true;
						if (adTracker != null) {
							adTracker.pingOnBackgroundThread(
									getVastEventURLList(linearAdModel
											.getTrackingEventArrayList(),
											"midpoint"), context);
						}
						if (videoAdListener != null) {
							videoAdListener.onQuartileFinish(2);
						}
					}
					if (currentMarker > THIRD_QUARTER_MARKER && !isThirdMarkHit) {
						isThirdMarkHit = true;
						if (adTracker != null) {
							adTracker.pingOnBackgroundThread(
									getVastEventURLList(linearAdModel
											.getTrackingEventArrayList(),
											"thirdQuartile"), context);
						}
						if (videoAdListener != null) {
							videoAdListener.onQuartileFinish(3);
						}
					}
				}
				// The loop continues every 50 ms until one of the stop paths clears the flag.
				if (isVideoProgressShouldBeChecked) {
					handler.postDelayed(videoProgressCheckerRunnable,
							VIDEO_PROGRESS_TIMER_CHECKER_DELAY);
				}
			}
		};
		handler.post(videoProgressCheckerRunnable);
	}
	
	/**
	 * setBackground exists only from API 16, so older devices use setBackgroundDrawable. A null
	 * drawable clears the background.
	 */
	@SuppressLint("NewApi")
	private void setCloseButtonImage(final Drawable drawable) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			txtSkipAd.setBackground(drawable);
		} else {
			txtSkipAd.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * The failure is forwarded to the host first. The reset then also reports onPrerollAdFinished
	 * to the video listener.
	 */
	@Override
	public void xAdFailed(View xAdView, XAdException xAdError) {
		if (adListener != null) {
			adListener.xAdFailed(xAdView, xAdError);
		}
		resetVideoView();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer = mp;
		if (txtSkipAd != null) {
			txtSkipAd.setBackgroundDrawable(null);
		}
		if (videoControllerView != null) {
			videoControllerView.setMediaPlayer(this);
			videoControllerView.setAnchorView(relativeLayout, this);
			if (!isScreenDisplayOff) {
				XLogUtil.d(TAG, "onPrepared videoPausePosition" + videoPausePosition);
				seekTo(videoPausePosition);
			}
			videoView.setOnTouchListener(this);
			mDetector = new GestureDetectorCompat(context, this);
			mDetector.setOnDoubleTapListener(this);
			XLogUtil.d(TAG, "onPrepared ");
			videoControllerView.show();
			videoView.bringToFront();
			videoControllerView.bringToFront();
			videoLength = videoView.getDuration();
			videoView.setBackgroundColor(Color.TRANSPARENT);
			String skipOffsetStr = linearAdModel.getSkipOffset();
			// The pre-roll path also writes the countdown into txtSkipAd, while the interstitial
			// branch below does the same arithmetic without touching it.
			if (!isVastInterstitial) {
				if (!XUtility.isNullOrEmpty(skipOffsetStr)) {
					if (skipOffsetStr.contains("%")) {
						SKIP_OFFSET = Float.valueOf(skipOffsetStr.substring(0,
								skipOffsetStr.length() - 1)) / 100f;
						XLogUtil.d(TAG, "skipOffsetValue videoLength"
								+ videoLength);
						XLogUtil.d(TAG, "skipOffsetValue SKIP_OFFSET"
								+ SKIP_OFFSET);
						skipOffsetValue = (int) (SKIP_OFFSET * videoLength / 1000);
						// SKIP_OFFSET here is a fraction in 0..1 and videoLength is in
						// milliseconds, so the product divided by 1000 is the offset in seconds.
						// For example, "50%" of 30000 ms gives a skipOffsetValue of 15.
						XLogUtil.d(TAG, "skipOffsetValue " + skipOffsetValue);
						txtSkipAd.setText(XUtility
								.convertIntToHHSS(skipOffsetValue) + "  ");
					} else {
						// An offset without "%" is parsed as plain seconds; for example "5" gives
						// skipOffsetValue 5, and setSkipOffset receives 5000 ms.
						double skipOffSetValue = Double
								.parseDouble(skipOffsetStr);
						skipOffsetValue = (int) skipOffSetValue;
						txtSkipAd.setText(XUtility
								.convertIntToHHSS(skipOffsetValue) + "  ");
						setSkipOffset(skipOffSetValue * 1000, videoLength);
					}
					txtSkipAd.bringToFront();
				} else {
					// With no offset, skipping waits for the whole video: a duration of 29600 ms
					// rounds to 30 seconds.
					SKIP_OFFSET = 1.1f;
					skipOffsetValue = (int) Math.round((videoLength / 1000));
				}
			} else {
				if (!XUtility.isNullOrEmpty(skipOffsetStr)) {
					if (skipOffsetStr.contains("%")) {
						SKIP_OFFSET = Float.valueOf(skipOffsetStr.substring(0,
								skipOffsetStr.length() - 1)) / 100f;
						skipOffsetValue = (int) (SKIP_OFFSET * videoLength / 1000);
					} else {
						double skipOffSetValue = Double
								.parseDouble(skipOffsetStr);
						skipOffsetValue = (int) skipOffSetValue;
						setSkipOffset(skipOffSetValue * 1000, videoLength);
					}
				} else {
					SKIP_OFFSET = 1.1f;
					skipOffsetValue = (int) Math.round((videoLength / 1000));
				}
			}
			videoControllerView.pause
					.setImageDrawable(Drawables.PAUSE.decodeImage(context));
			videoControllerView.requestLayout();
			// Impressions are pinged here, each time onPrepared runs with a controller view
			// present.
			trackImpressionURL();
			XLogUtil.d(TAG, "onPrepared SKIP_OFFSET " + SKIP_OFFSET);
		}
	}

	/**
	 * Updates the fraction only when the offset falls before the end; for example 5000 over 30000
	 * gives about 0.167. An offset at or past the end leaves the previous SKIP_OFFSET in place.
	 */
	private void setSkipOffset(double skipOffSetValue, double videoLength) {
		if (skipOffSetValue < videoLength) {
			SKIP_OFFSET = (float) (skipOffSetValue / videoLength);
		}
	}

	/**
	 * The impression URLs come from the shared XCaching ad model, not from linearAdModel.
	 */
	private void trackImpressionURL() {
		if (adTracker != null) {
			adTracker.pingOnBackgroundThread(XCaching.getInstance().adModel
					.getImpressionArrayList(), context);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		XLogUtil.i("onClick", "onClick id " + id);
		if (id == 10011) {
			isSkipped = true;
			if (adTracker != null) {
				adTracker.pingOnBackgroundThread(getVastEventURLList(
						linearAdModel.getTrackingEventArrayList(), "skip"),
						context);
			}
			if (videoAdListener != null) {
				videoAdListener.onVideoSkip(getCurrentPosition());
			}
			resetVideoView();
		}
	}

	/**
	 * Opens the click-through URL in the In-App-Browser
	 */
	private void openInAppBrowser() {
		// The material-design browser is chosen when the support ActionBarActivity class can be
		// loaded; otherwise the plain XInAppBrowser is used.
		Class inAppBrowserClass = XInAppBrowser.class;
		try {
			Class.forName("android.support.v7.app.ActionBarActivity");
			inAppBrowserClass = XInAppBrowserMaterialDesign.class;
		} catch (ClassNotFoundException e) {
			XLogUtil.i(TAG,
					"ActionBarActivity Not found -- Using XInAppBrowser class");
		}

		try {
			inAppBrowserIntent = new Intent(context,
					inAppBrowserClass);
			inAppBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The landing page is the click-through URL of the first video click entry. If
			// startActivity throws, the flag and the surface reset below are skipped and the
			// exception is only logged.
			inAppBrowserIntent.putExtra("landingPageUrl", ((VideoClickModel) linearAdModel
					.getVideoClicksArrayList().get(0)).getClickThroughURL());
			context.startActivity(inAppBrowserIntent);
			// resetVideoSurface does not report onPrerollAdFinished. The surfaceCreated callback
			// does that when the user comes back and finds isFromBrowser set.
			isFromBrowser = true;
			resetVideoSurface();
			if (adClickListener != null) {
				adClickListener.onBrowserOpen(null);
				XLogUtil.d(TAG, "XVideoAdController: onBrowserOpen");
			}
		} catch (Exception e) {
			XLogUtil.e(TAG, "Exception: " + e.getMessage());
		}
	}

	/**
	 * Stops the playback and releases the video view
	 */
	private void resetVideoView() {
		// The order of steps matters. Timers and the receiver go first, then playback stops and
		// the listeners are detached so that no further completion, prepared or touch events
		// arrive. onPrerollAdFinished fires before videoAdListener is nulled, so a second reset
		// stays silent.
		cancelTask();
		unregisterReceiver();
		videoView.stopPlayback();
		if (!isVastInterstitial) {
			txtSkipAd.setVisibility(View.INVISIBLE);
		}
		videoView.requestFocus();
		isPreroll = false;
		isVideoProgressShouldBeChecked = false;
		if (videoControllerView != null) {
			videoControllerView.hide();
		}
		videoView.setOnCompletionListener(null);
		videoView.setOnPreparedListener(null);
		videoView.setOnTouchListener(null);
		resumeMusicFromOtherApps();
		if (videoAdListener != null) {
			videoAdListener.onPrerollAdFinished();
		}
		XCaching.getInstance().clear();
		videoControllerView = null;
		adTracker = null;
		videoAdListener = null;
	}

	/**
	 * Does nothing for a null or empty URL. Unlike the in-app path, it also reports
	 * onLeaveApplication, since the URL opens through an ACTION_VIEW intent in a new task.
	 */
	private void openInExternalBrowser(String openInOpenURL) {
		if (!XUtility.isNullOrEmpty(openInOpenURL)) {
			inAppBrowserIntent = new Intent(Intent.ACTION_VIEW);
			inAppBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			inAppBrowserIntent.setData(Uri.parse(openInOpenURL));
			context.startActivity(inAppBrowserIntent);
			isFromBrowser = true;
			resetVideoSurface();
			if (adClickListener != null) {
				adClickListener.onBrowserOpen(null);
				XLogUtil.d(TAG, "onBrowserOpen");
				adClickListener.onLeaveApplication(null);
				XLogUtil.d(TAG, "onLeaveApplication");
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		XLogUtil.i("onTouch", "onTouch id " + event.getAction());
		XLogUtil.i("onTouch", "onTouch adTracker " + adTracker);
		mDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onScreenDisplayOn() {
		XLogUtil.e(getClass().getName(), "onScreenDisplayOn");
		isScreenDisplayOff = false;
		cancelVideoDismissTask();
	}

	/**
	 * Cancel video dismiss timer
	 */
	private void cancelVideoDismissTask() {
		// Cancels only the task. The timer is kept, so scheduleVideoDismissTask can reuse it.
		if (videoDismissTask != null) {
			XLogUtil.d(TAG,
					"cancelVideoDismissTask () :::Video Dismiss task cancelled");
			videoDismissTask.cancel();
			videoDismissTask = null;
		}
	}

	@Override
	public void onScreenDisplayOff() {
		// Pauses only when the player has been initialized, which is shown by a non-null
		// controller view. It then schedules a reset 20 s later unless the screen comes back on
		// first.
		isScreenDisplayOff = true;
		XLogUtil.e(getClass().getName(), "onScreenDisplayOff");
		if (videoView != null && videoControllerView != null) {
			pause();
		}
		scheduleVideoDismissTask();
	}

	/**
	 * Schedule video dismiss task
	 */
	private void scheduleVideoDismissTask() {
		// Any earlier pending task is cancelled before the new one is stored, so only the latest
		// screen-off counts. The one-shot task posts resetVideoView to the handler after 20000 ms.
		try {
			if (videoDismissTimer == null) {
				videoDismissTimer = new Timer();
			}
			cancelVideoDismissTask();
			TimerTask newMemoryCheckTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							resetVideoView();
						}
					});
				}
			};
			videoDismissTimer.schedule(newMemoryCheckTask, 20000);
			videoDismissTask = newMemoryCheckTask;
		} catch (Exception e) {
			XLogUtil.d(TAG, "Exception :::" + e.getMessage());
		}
	}

	/**
	 * Unregister broadcast receiver
	 */
	private void unregisterReceiver() {
		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * Release the video player when user opens in app browser
	 */
	private void resetVideoSurface() {
		// Performs the same teardown as resetVideoView but keeps videoAdListener and skips
		// onPrerollAdFinished and the audio-focus release, so the surface callbacks can still
		// report the finish when the user returns from the browser.
		cancelTask();
		unregisterReceiver();
		videoView.stopPlayback();
		isVideoProgressShouldBeChecked = false;
		if (!isVastInterstitial) {
			txtSkipAd.setVisibility(View.INVISIBLE);
		}
		videoView.requestFocus();
		isPreroll = false;
		isVideoProgressShouldBeChecked = false;
		if (videoControllerView != null) {
			videoControllerView.hide();
		}
		videoView.setOnCompletionListener(null);
		videoView.setOnPreparedListener(null);
		videoView.setOnTouchListener(null);
		XCaching.getInstance().clear();
		videoControllerView = null;
		adTracker = null;
	}

	/**
	 * These gesture callbacks take no action and return false; taps are handled only in
	 * onSingleTapConfirmed.
	 */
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
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Requires a live tracker, which exists only between initializeVideoPlayer and a reset, so
		// taps after teardown are ignored. The click is reported and pinged; because event
		// matching ignores case, "clicktracking" entries match too.
		if (adTracker != null) {
			if (videoAdListener != null) {
				videoAdListener.onVideoClick(e);
			}
			adTracker.pingOnBackgroundThread(getVastEventURLList(
					linearAdModel.getTrackingEventArrayList(),
					"ClickTracking"), context);
			XLogUtil.i("onTouch",
					"onTouch linearAdModel.getVideoClicksArrayList().size() "
							+ linearAdModel.getVideoClicksArrayList().size());
			// With at least one click entry, playback is paused and its position saved so that
			// onPrepared can seek back later. The slot configuration then chooses between the
			// external browser and the in-app browser.
			if (linearAdModel.getVideoClicksArrayList() != null
					&& linearAdModel.getVideoClicksArrayList().size() > 0) {
				if (videoView.isPlaying()) {
					pause();
				}
				videoPausePosition = getCurrentPosition();
				XLogUtil.d(
						"onTouch",
						"onTouch isOpenInExternalBrowser "
								+ xAdSlotConfiguration
										.isOpenInExternalBrowser());
				if (xAdSlotConfiguration.isOpenInExternalBrowser()) {
					openInExternalBrowser(((VideoClickModel) linearAdModel
							.getVideoClicksArrayList().get(0))
							.getClickThroughURL());
				} else {
					openInAppBrowser();
				}

			}
		}
		return false;
	}

	/**
	 * Returns the SDK version.
	 * 
	 * @return sdk version as String
	 */
	public static String getSDKVersion() {
		return "1.3.7";
	}
}
