/*
 * Shows the status of the background update in a panel of the basement menu: a check in progress,
 * download and processing progress, how long ago the last update was, errors, or a stored
 * rich-text message. NotificationCenter calls the public on* handlers, which set
 * currentUpdateState (and extra for progress), then call refresh(). refresh() posts run() to the
 * activity handler, which draws that state and sets visibility. RefreshTask redraws every minute
 * until cancel(), so the idle age text stays current. The message text is kept in shared
 * preferences, and while it is displayed, progress and check-end notifications are ignored until
 * onCheck clears it.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.utils.html.LinkMovementMethod;

import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * Implements Runnable so refresh() can post this same instance to the activity handler as the
 * render task.
 */
public class BackgroundUpdateView extends LinearLayout implements Runnable {	
	
	/**
	 * Preference key for the last rich-text message, read in the constructor so the message comes
	 * back when the view is recreated.
	 */
	private static final String RICH_TEXT_KEY = "rich_text";
	
	private static final String PREFERENCES = "bg_update";

	private enum UpdateState {
		IDDLE, CHECKING, DOWNLOADING, PROCESSING, ERROR, DISPLAY_MESSAGE
	}
	
	/**
	 * Starts idle unless the constructor finds a stored message, in which case it starts as
	 * DISPLAY_MESSAGE.
	 */
	private UpdateState currentUpdateState = UpdateState.IDDLE;
	
	/**
	 * Set in onError from Utils.isInternetAvailable. run() uses it to choose between the
	 * no-connection text and the counted update error.
	 */
	private boolean isInternetDuringCheck;
	
	private final ProgressBar progressBar;
	private final TextView title;
	private final TextView subtitle;
	private final Font linksFont;
	
	/**
	 * Payload of the latest download or process notification, read as Integer values under "size"
	 * and "downloaded" or "processed". Written under the lock in onDownload and onProcess.
	 */
	private HashMap<String, Object> extra;
	
	private final String checkingForUpdatesLabel;
	private final String downloadInProgressLabel;
	private final String processingInProgressLabel;
	private final String minuteLabel;
	private final String hourLabel;
	private final String dayLabel;
	private final String noInternetError;
	private final String connectForUpdates;
	private final String updateError;
	private final String contactSupport;
	/**
	 * Not final because onChecked switches between the "up to date / last checked" pair and the
	 * "update complete / ago" pair.
	 */
	private String idleStatusLabel;
	private String idleDetailsLabel;
	/**
	 * run() shows the update error only when silentErrorCount is greater than this value. For
	 * example, with 2, the third error while online is the first one shown.
	 */
	private final int silentErrorLimit;
	
	/**
	 * manager and drawer are used only by the link listener for links other than retry, so both
	 * must be set before such a link is tapped.
	 */
	private NavigationManager manager;
	
	private DrawerLayout drawer;
	
	private String lastMessage;
	
	private boolean cancelled;
	
	/**
	 * Counts errors raised while online. The retry link and onChecked set it back to zero.
	 */
	private int silentErrorCount;
	
	public BackgroundUpdateView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflates with this view as root and attaches the result, so the findViewById calls below
		// find the children.
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.background_update, this, true);
		
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		progressBar = (ProgressBar) findViewById(R.id.background_update_progress);
		
		int basementMenuColor = Config.getColor("basement_menu.background_color");
		setBackgroundColor(basementMenuColor);
		
		subtitle.setMovementMethod(new LinkMovementMethod(new LinkMovementMethod.TextViewLinkListener() {
			
			@Override
			public void linkClicked(String url) {
				// A link whose fragment starts with "UpdateRetry" resets the silent count, so the
				// next failures count from zero, and then asks for a new update run.
				String action = Utils.getFragment(url);
				if (action != null && action.startsWith("UpdateRetry")) {
					silentErrorCount = 0;
					NotificationCenter.postNotification("background_update.begin");
				} else {
					// Any other link selects the login entry, closes the drawer, and passes the
					// full URL to the navigation manager.
					NotificationCenter.postNotification("basement_menu.select_login");
					drawer.closeDrawers();
					
					manager.handleUrl(url);
				}
			}
		}));
		
		JSONObject statusLabelFontMap = (JSONObject) Config.opt("basement_menu.background_update.update_status_label.android_font", null);
		Font statusLabelFont = new Font(statusLabelFontMap, false);
		statusLabelFont.setFont(title);
		
		JSONObject detailsLabelFontMap = (JSONObject) Config.opt("basement_menu.background_update.update_status_details_label.android_font", null);
		Font detailsLabelFont = new Font(detailsLabelFontMap, false);
		detailsLabelFont.setFont(subtitle);

		JSONObject linksFontMap = (JSONObject) Config.opt("basement_menu.background_update.update_status_details_link.android_font", null);
		linksFont = new Font(linksFontMap, false);
		
		int progressColor = Config.getColor("basement_menu.background_update.progress_bar.progress_color");
		int trackColor = Config.getColor("basement_menu.background_update.progress_bar.track_color");
		
		// The 5 dp radius fills all eight values, an x and y pair for each corner, that
		// RoundRectShape expects.
		final int cornerRadius = Utils.dp2px(5);
		final float[] outerRadius = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
		
		ShapeDrawable progressShape = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
		progressShape.getPaint().setColor(progressColor);
		// The ProgressBar sets this clip's level from the progress, so the fill shows from the
		// left edge as progress grows.
		ClipDrawable progressDrawable = new ClipDrawable(progressShape, Gravity.LEFT,
		        ClipDrawable.HORIZONTAL);

		ShapeDrawable trackShape = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
		trackShape.getPaint().setColor(trackColor);

		Drawable[] progressLayers = { trackShape, progressDrawable, progressDrawable };
		LayerDrawable progressLayerDrawable = new LayerDrawable(progressLayers);
		// ProgressBar finds its layers by these ids, so the order matches: track behind, then the
		// progress layers.
		progressLayerDrawable.setId(0, android.R.id.background);		
		progressLayerDrawable.setId(1, android.R.id.secondaryProgress);
		progressLayerDrawable.setId(2, android.R.id.progress);
		progressBar.setProgressDrawable(progressLayerDrawable);
		
		checkingForUpdatesLabel = Config.getString("basement_menu.lang.label.checking_for_update");
		downloadInProgressLabel = Config.getString("basement_menu.lang.label.downloading_update");
		processingInProgressLabel = Config.getString("basement_menu.lang.label.processing_update");
		minuteLabel = Config.getString("basement_menu.lang.label.minute");
		hourLabel = Config.getString("basement_menu.lang.label.hour");
		dayLabel = Config.getString("basement_menu.lang.label.day");
		noInternetError = Config.getString("basement_menu.lang.label.no_internet_connection");
		connectForUpdates = Config.getString("basement_menu.lang.label.connect_for_updates");
		updateError = Config.getString("basement_menu.lang.label.update_error");
		contactSupport = Config.getString("lang.contact_support");
		
		idleStatusLabel = Config.getString("basement_menu.lang.label.up_to_date");
		idleDetailsLabel = Config.getString("basement_menu.lang.label.last_checked");
		silentErrorLimit = Config.getInt("basement_menu.background_update.silent_error_limit");
		
		// Links notification names to this view's handler methods by method name, so renaming a
		// handler means changing its string here too.
		try {
			NotificationCenter.addObserver(this,
					"background_update.check_end", "onChecked", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this,
					"background_update.download", "onDownload", NotificationCenter.SUPPORTED_PARAM_TYPES);
			NotificationCenter.addObserver(this,
					"background_update.process", "onProcess", NotificationCenter.SUPPORTED_PARAM_TYPES);
			NotificationCenter.addObserver(this,
					"background_update.check", "onCheck", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this,
					"background_update.error", "onError", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this,
					"haymarket.login", "onLogin", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this,
					"basement_menu.display_message", "onDisplayMessage");
		} catch (NoSuchMethodException exception) {	
		}
		
		// A stored message puts the view in DISPLAY_MESSAGE at once, so update notifications are
		// ignored until a new check starts.
		lastMessage = prefs().getString(RICH_TEXT_KEY, null);
		
		if (lastMessage != null) {
			currentUpdateState = UpdateState.DISPLAY_MESSAGE;
		}
						
		// Posted rather than called directly, so the first render happens after construction ends.
		post(new RefreshTask());
	}
	
	/**
	 * Redraws every 60000 ms so the "minutes ago" text moves forward. It posts through refresh()
	 * and stops re-posting once cancelled is set.
	 */
	private class RefreshTask implements Runnable {

		@Override
		public void run() {
			if (!cancelled) {
				refresh();
				
				postDelayed(this, 60000);
			}
		}
		
	}

	public BackgroundUpdateView(Context context) {
		this(context, null);
	}
	
	/**
	 * Returns true so every touch that reaches this layout is consumed and does not fall through
	 * to views underneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	/**
	 * Renders the current state on the handler thread. Visibility is applied last, after the texts
	 * for the state have been set. Synchronized with onDownload and onProcess, which the update
	 * thread calls, so a render reads a state and its extra together.
	 */
	@Override
	public synchronized void run() {
		switch (currentUpdateState) {
		case DISPLAY_MESSAGE:
		    setSubtitle(lastMessage);
			break;
		case CHECKING:
			title.setText(checkingForUpdatesLabel);
			break;
		case DOWNLOADING:
			refreshDownload();
			break;
		case ERROR:
			// Offline, the view always shows the connection message. Online, errors stay hidden,
			// with blank texts, until the count passes the limit.
			if (!isInternetDuringCheck) {
			  showNoInternetError();
			} else if (silentErrorCount > silentErrorLimit) {
			  showUpdateError();
			} else {
			  hideError();
			}
			break;
		case IDDLE:
			refreshIddleStatus();
			break;
		case PROCESSING:
			refreshProcessing();
			break;		
		}
	
		updateVisibility();
	}
	
	public void setManager(NavigationManager manager) {
		this.manager = manager;
	}

	public void setDrawer(DrawerLayout drawer) {
	  this.drawer = drawer;
	}
	
	public void onLogin() {
		
	}
	
	private void hideError() {
	  title.setText("");
    subtitle.setText("");
	}
	
	private void showUpdateError() {
    title.setText(updateError);
    setSubtitle(contactSupport);
  }
	
	private void showNoInternetError() {
	  title.setText(noInternetError);
	  setSubtitle(connectForUpdates);
	}
	
	/**
	 * Parses the HTML with the project's Html class and restyles its links before setting it, so
	 * links use the configured font and size.
	 */
	private void setSubtitle(String html) {
	  Spanned spanned = Html.fromHtml(html);
	  updateLinksFont(spanned);
	  subtitle.setText(spanned);
	}
	
	/**
	 * With no payload, it falls back to idle. Processing fills the second half of the bar. For
	 * example, size 50 and processed 10 give max 100 and progress 60.
	 */
	private void refreshProcessing() {
		if (extra == null) {
			setIddle();
		} else {
			int size = (Integer) extra.get("size");
			progressBar.setMax(size * 2);
			int processed = (Integer) extra.get("processed");
			
			progressBar.setProgress(processed + size);
			
			title.setText(processingInProgressLabel);
		}
	}

	/**
	 * Called from inside run(), so the idle text is drawn on the next handler pass, not in this
	 * one.
	 */
	private void setIddle() {
		currentUpdateState = UpdateState.IDDLE; 
		
		refresh();
	}

	/**
	 * Download fills the first half of a bar whose max is twice the size. For example, 25 of 50
	 * downloaded shows 25 of 100, which leaves the second half for processing.
	 */
	private void refreshDownload() {
		int size = (Integer) extra.get("size");
		progressBar.setMax(size * 2);
		int downloaded = (Integer) extra.get("downloaded");
		
		progressBar.setProgress(downloaded);		
		title.setText(downloadInProgressLabel);
	}
	
	/**
	 * Chooses the unit by age and truncates with integer division. For example, 90 minutes is
	 * 5,400,000 ms, which is not under 3,600,000, so it shows 1 hour. 30 hours shows 1 day.
	 */
	private void refreshIddleStatus() {
	  String subtitlelabel;	
	  long lastUpdate = Utils.getLastUpdateTime();
		
		long diff = System.currentTimeMillis() - lastUpdate;
		String titleLabel = idleStatusLabel;
		if (diff < 60 * 60 * 1000) {
			long minutes = diff / (60 * 1000);
			
			subtitlelabel = getTimeLabel(minuteLabel, minutes);
		} else if (diff < 24 * 60 * 60 * 1000) {
			long hours = diff / (60 * 60 * 1000);
			
			subtitlelabel = getTimeLabel(hourLabel, hours);
		} else {
			long days = diff / (24 * 60 * 60 * 1000);
			
			subtitlelabel = getTimeLabel(dayLabel, days);
		}
		
		title.setText(titleLabel);
		subtitle.setText(subtitlelabel);
	}

	private String getTimeLabel(String timeLabel, long time) {
		// idleDetailsLabel is the format string. Its arguments are the count, the unit label, and
		// a plural suffix that is empty only when the count is 1, so 0 and 3 both get "s".
		return String.format(idleDetailsLabel, time, timeLabel, time == 1 ? "" : "s");  
	}
	
	/**
	 * DISPLAY_MESSAGE shows only the subtitle and frees the others' space with GONE. CHECKING
	 * shows the title. DOWNLOADING and PROCESSING show title and bar. IDDLE and ERROR show title
	 * and subtitle. INVISIBLE keeps the space the hidden views take.
	 */
	private void updateVisibility() {
		int titleVisibility = VISIBLE;
		int subtitleVisibility = VISIBLE;
		int progressBarVisibility = VISIBLE;
		switch (currentUpdateState) {
		case DISPLAY_MESSAGE:
			titleVisibility = GONE;
			progressBarVisibility = GONE;
			subtitleVisibility = VISIBLE;
			break;
		case CHECKING:
			progressBarVisibility = INVISIBLE;
			subtitleVisibility = INVISIBLE;
			break;
		case DOWNLOADING:
			subtitleVisibility = INVISIBLE;
			break;			
		case IDDLE:
		case ERROR:
			progressBarVisibility = INVISIBLE;
			break;
		case PROCESSING:
			subtitleVisibility = INVISIBLE;
			break;			
		}
		
		title.setVisibility(titleVisibility);
		subtitle.setVisibility(subtitleVisibility);
		progressBar.setVisibility(progressBarVisibility);
	}
	
	private void refresh() {
		// Every state change goes through this post, so the view changes run on the handler's
		// thread whichever thread sent the notification.
		TroposphereActivity.handler.post(this);
	}
	
	public void onChecked() {
		// A message or an error stays on screen when a check ends.
		if (currentUpdateState == UpdateState.DISPLAY_MESSAGE
		    || currentUpdateState == UpdateState.ERROR) {
		  return;
		}
		silentErrorCount = 0;
		// Still CHECKING at the end means no download or processing happened in between, so it
		// reads "up to date". Otherwise it reads "update complete ... ago".
		if (currentUpdateState == UpdateState.CHECKING) {
			idleStatusLabel = Config.getString("basement_menu.lang.label.up_to_date");
			idleDetailsLabel = Config.getString("basement_menu.lang.label.last_checked");
		} else {
			idleStatusLabel = Config.getString("basement_menu.lang.label.update_complete");
			idleDetailsLabel = Config.getString("basement_menu.lang.label.ago");			
		}
		
		currentUpdateState = UpdateState.IDDLE;
		silentErrorCount = 0;
		refresh();		
	}
	
	public void onCheck() {
		// Starting a check is what ends a displayed message: it drops the stored text so it does
		// not come back on recreation.
		if (currentUpdateState == UpdateState.DISPLAY_MESSAGE) {
		  lastMessage = null;
		  
		  prefs().edit().remove(RICH_TEXT_KEY).commit();
		}
		currentUpdateState = UpdateState.CHECKING;
		refresh();
	}
	
	public synchronized void onDownload(NotificationCenter.AppMessage notification) {
		if (currentUpdateState == UpdateState.DISPLAY_MESSAGE
		    || currentUpdateState == UpdateState.ERROR) {
		  return;
		}
		currentUpdateState = UpdateState.DOWNLOADING;
		extra = notification.extra;
		refresh();		
	}
	
	public synchronized void onProcess(NotificationCenter.AppMessage notification) {
		if (currentUpdateState == UpdateState.DISPLAY_MESSAGE
		    || currentUpdateState == UpdateState.ERROR) {
		  return;
		}
		// Only a non-negative processed count switches to PROCESSING. Otherwise the current state
		// and payload are kept.
		int processed = (Integer) notification.extra.get("processed");
		if (processed >= 0) {
			currentUpdateState = UpdateState.PROCESSING;
			extra = notification.extra;
			refresh();
		}
	}
	
	public void onError() {
	  if (currentUpdateState == UpdateState.DISPLAY_MESSAGE) {
	    return;
	  }
		currentUpdateState = UpdateState.ERROR;
		// Offline failures do not add to silentErrorCount, so only errors while online count
		// toward the limit.
		isInternetDuringCheck = Utils.isInternetAvailable();
		if (isInternetDuringCheck) {
		  ++silentErrorCount;
		}
		refresh();
	}
	
	public void cancel() {
		// Stops only the periodic RefreshTask, on its next tick. Notifications still call
		// refresh().
		this.cancelled = true; 
	}
	
	private static SharedPreferences prefs() {
	  // Opens the private "bg_update" preference file through the current activity, so an activity
	  // must exist when this is called.
	  return TroposphereActivity.getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	public void onDisplayMessage(NotificationCenter.AppMessage notification) {
	  lastMessage = (String) notification.extra.get("rich_text");
	  if (lastMessage == null) {
	    // A missing rich_text clears the whole preference file, not just the message key. The
	    // state still becomes DISPLAY_MESSAGE.
	    prefs().edit().clear().commit();
	  } else {
	    prefs().edit().putString(RICH_TEXT_KEY, lastMessage).commit();
	  }
	  currentUpdateState = UpdateState.DISPLAY_MESSAGE;
	  refresh();
	}
	
	/**
	 * Swaps each URLSpan for a URLSpanNoUnderline using linksFont, plus an AbsoluteSizeSpan of the
	 * font height over the same range. The cast below expects the span object from Html.fromHtml
	 * to be Spannable.
	 */
	private void updateLinksFont(Spanned spanned) {
    URLSpan[] urls = spanned.getSpans(0, spanned.length(), URLSpan.class);
    //No links, no problem. Getting out!
    if (urls == null || urls.length == 0) {
      return;
    }
    
    //All spans, links included
    Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
    
    for (URLSpan url : urls) {
      int start = spanned.getSpanStart(url);
      int end = spanned.getSpanEnd(url);

      //Checking spans that come before the link for overlaps. If there is any, no further links are restyled.
      boolean hasOverlappingSpan = false;
      // Only spans earlier in the getSpans order than the link are checked. The loop stops when it
      // reaches the link itself.
      for (Object span : spans) {
        if (span == url) {
          break;
        }
        int spanStart = spanned.getSpanStart(span);
        int spanEnd = spanned.getSpanEnd(span);
        //If the span is external on the url or the url is external on the span
        if ((spanStart <= start && spanEnd >= end)
            //If the span lies within the link.
            || spanStart >= start && spanEnd <= end) {
          hasOverlappingSpan = true;
          break;
        }
      }
      if (hasOverlappingSpan) {
        return;
      }
      Spannable implSpanned = (Spannable) spanned;
      implSpanned.removeSpan(url);

      URLSpan customSpan = new Utils.URLSpanNoUnderline(url.getURL(), true, 0,
          linksFont, new Utils.UrlSpanValidator());
      implSpanned.setSpan(customSpan, start, end, 0);

      AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(
          linksFont.getHeight());
      implSpanned.setSpan(absoluteSizeSpan, start, end, 0);
    }
	}
}
