/*
 * Hosts app HTML pages in a WebView and routes link taps and JavaScript bridge calls to app
 * handlers. Requests under the config host are served from WebCache instead of the network. Each
 * page load through loadDataWithBaseURL or an http(s) loadUrl sets refresh and hides the view. The
 * next onNewPicture fades the page in, or leaves the fade to ScrollUpdater when a scroll position
 * is being restored. Once progress reaches 100, it calls the page's tropoContextReady. Pending
 * cache futures in resList are cancelled by clearView and destroy, and after destroy every load
 * call returns without effect.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;

import com.mongodb.util.JSON;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.interfaces.BlockableView;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Future;

import org.apache.http_android.HttpResponse;
import org.jsonmap.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HtmlView extends WebView implements WebView.PictureListener, BlockableView, AdContainer.AdSizeListener {
    /**
     * Shared by all instances; show and hide fade only when both this and the per-instance flag
     * are true.
     */
    private static boolean fadeInAnimationEnabled = true;
    private boolean instanceFadeInAnimationEnabled = true;

    /**
     * Holds the config URL's scheme and host followed by "/", or stays null if that URI cannot be
     * parsed, in which case no request is ever intercepted.
     */
    private static String CACHE_URL = null;

    static {
        try {
            URI host = new URI("http://live.cdn.example/app/4.2/config/troposphere.json");
            CACHE_URL = host.getScheme() + "://" + host.getHost() + "/";
        } catch (URISyntaxException ignore) {}
    }

    /**
     * Non-null only while a scroll restore is pending; while set, fade-ins are left to it, and
     * show() clears it.
     */
    private ScrollUpdater scrollUpdater;
    /**
     * Futures of WebCache requests started for intercepted URLs, kept so clearView and destroy can
     * cancel them.
     */
    private final ArrayList<Future<HttpResponse>> resList = new ArrayList<Future<HttpResponse>>();
    private Controller controller;
    /**
     * refresh means a load is waiting for its first picture; callTropoReady keeps the pending
     * tropoContextReady call alive until progress reaches 100.
     */
    private boolean contentLoaded, refresh, hasIndicator, hasDatePicker, callTropoReady, blockScroll, attachedToWindow, destroyOnDetachFromWindow;
    private boolean showAnimation;
    /**
     * Mirrors the layer type passed to setLayerType; show and hide pick AlphaAnimation or
     * alpha-property fading by it.
     */
    private int layerType;

    public HtmlView(Context context) {
        super(context);
        init();
    }

    public HtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HtmlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Uses the activity's static context, so that context must exist before this constructor runs.
     */
    public HtmlView(Controller controller) {
        super(TroposphereActivity.context);
        this.controller = controller;
        init();
    }

    /**
     * Shared set-up run by every constructor.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        setScrollContainer(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setFocusableInTouchMode(true);

        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setSavePassword(false);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Exposes this object's @JavascriptInterface methods to page scripts as the global
        // "Tropo".
        addJavascriptInterface(this, "Tropo");

        // Takes focus on down and up events; returning false still lets the WebView handle the
        // touch.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        setWebChromeClient(new VideoClient());

        // Goes through this class's override, so layerType is recorded and show/hide use
        // AlphaAnimation.
        setLayerType(LAYER_TYPE_SOFTWARE);
        
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Handling is posted to the app handler and true is returned, so the WebView
                // itself never navigates to a clicked link.
                TroposphereActivity.handler.post(new Runnable() {
                    public void run() {
                        processUrl(url);
                    }
                });

                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Only URLs under CACHE_URL get a cache-backed response; all others are loaded by
                // the WebView as usual.
                return CACHE_URL != null && url.startsWith(CACHE_URL) ?
                        getResponse(url) : super.shouldInterceptRequest(view, url);
            }
        });
    }

    private void processUrl(String url) {
        boolean convertHttps = url.startsWith("tropo://");
        if (convertHttps) {
            url = "http" + url.substring(5);
        }

        if (url.startsWith("http://troposphere/track_message?")) {
            HashMap<String, String> params = Utils.parseParameters(url);
            // Both query values are URL-decoded, and params must decode to JSON text.
            String message = URLDecoder.decode(params.get("message"));
            JSONObject parameters = new JSONObject(URLDecoder.decode(params.get("params")));
            NotificationCenter.postNotification(message, parameters);
        } else if (url.startsWith("http://troposphere/share")) {
            HashMap<String, String> params = Utils.parseParameters(url);
            String shareUrl = params.get("url");
            // A share is posted only when url is non-empty; title may stay null.
            if (!TextUtils.isEmpty(shareUrl)) {
                String title = params.get("title");
                if (!TextUtils.isEmpty(title)) {
                    title = URLDecoder.decode(title);
                }
                shareUrl = URLDecoder.decode(shareUrl);
                NotificationCenter.postNotification("app.share", "url", shareUrl, "title", title);
            }
        } else if (url.startsWith("http://troposphere/persist")) {
            HashMap<String, String> params = Utils.parseParameters(url);
            String json = URLDecoder.decode(params.get("json"));
            Environment.getInstance().persist(json);
        } else if (url.contains("#ShowDatePicker") && !hasDatePicker) {
            HashMap<String, String> params = Utils.parseParameters(url);
            showDatePickerDialog(params.get("date"), params.get("field_id"));
        } else {
            // jumpTarget gets the first chance; the controller handles the URL when there is no
            // target or the target returns false, so a controller must be set by then.
            if (jumpTarget == null || !jumpTarget.jumpToUrl(url)) {
                controller.processUrl(url);
            }
        }
    }

    /**
     * hasDatePicker is set before showing and cleared either when a date is chosen or when the
     * dialog is dismissed.
     */
    private void showDatePickerDialog(String oldValue, final String fieldId) {
        hasDatePicker = true;
        Calendar grCal = GregorianCalendar.getInstance();
        grCal.setTimeInMillis(parseDate(oldValue));
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based, so monthOfYear 0 is written as 01; %4d pads a
                // short year with spaces, not zeros.
                String date = String.format("%4d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                // Hands the yyyy-MM-dd string and the field id to the page's setDate function.
                String js = String.format("javascript:setDate('%s', '%s')", date, fieldId);
                loadUrl(js);
                hasDatePicker = false;
            }
        };
        DatePickerDialog dpDialog = new DatePickerDialog(TroposphereActivity.getActivity(), callback, grCal.get(Calendar.YEAR), grCal.get(Calendar.MONTH), grCal.get(Calendar.DAY_OF_MONTH));
        dpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hasDatePicker = false;
            }
        });
        dpDialog.show();
    }

    /**
     * Returns the millis of a yyyy-MM-dd value, or the current time when the value is empty or
     * unparsable.
     */
    private long parseDate(String oldValue) {
        if (!TextUtils.isEmpty(oldValue)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                return sdf.parse(oldValue).getTime();
            } catch (ParseException ignore) {}
        }
        return System.currentTimeMillis();
    }

    /**
     * Returns at once with a stream whose reads block until WebCache reports the request finished,
     * failed or cancelled. The MIME type comes from the URL's file extension and is null when the
     * extension is unknown.
     */
    private WebResourceResponse getResponse(String url) {
        final AsyncByteArrayInputStream stream = new AsyncByteArrayInputStream();
        final AsyncRequest req = new AsyncRequest(url, stream);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        resList.add(WebCache.getInstance().get(req));
        return new WebResourceResponse(type, "UTF-8", stream);
    }

    /**
     * Records the type so later fades match the layer in use; the paint argument is always null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setLayerType(int layerType) {
        super.setLayerType(layerType, null);
        this.layerType = layerType;
    }

    public HtmlView setController(Controller controller) {
        this.controller = controller;
        return this;
    }

    private boolean wasDestroyed;
    private String baseUrl;

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Ignored once destroyed or when there is no data.
        if (wasDestroyed || data == null) {
            return;
        }
        // A null history URL defaults to the base URL.
        if (historyUrl == null) {
            historyUrl = baseUrl;
        }
        contentLoaded = true;
        refresh = true;
        // Re-registers the picture listener, since onNewPicture removes it after signalling
        // readiness.
        setPictureListener(this);
        this.baseUrl = baseUrl;

        data = replaceUnsupportedCharacters(data);

        checkZoomSupport(data);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);

        // Hides the page right away; the delayed runnable in hide fades it in after 500 ms if no
        // picture has done so first.
        hide(true);
        blank = false;
    }

    // Replaces paragraph separators (U+2029) with spaces.
    private static String replaceUnsupportedCharacters(String data) {
        return data.replace('\u2029', ' ');
    }

    /**
     * Scans the markup line by line until a line containing "<body". Zoom is disabled only when a
     * single line holds a viewport meta tag with maximum-scale=1.0.
     */
    private void checkZoomSupport(String data) {
        StringTokenizer st = new StringTokenizer(data, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            if (line.matches(".*?<meta .*?viewport.*?maximum-scale=1\\.0.*")) {
                disableZoom();
                break;
            } else if (line.contains("<body")) {
                break;
            }
        }
    }

    /**
     * Cancels all pending cache requests whenever it runs. Only views that have loaded something
     * are cleared and sent to about:blank, and that loadUrl call marks the view blank.
     */
    @Override
    public void clearView() {
        if (wasDestroyed) {
            return;
        }
        for (Future<?> f : resList) {
            if (f != null) {
                f.cancel(true);
            }
        }
        resList.clear();
        if (contentLoaded) {
            destroyDrawingCache();
            super.clearView();
            loadUrl("about:blank");

            // Scrolls to y=1 rather than 0, because this class's scrollTo ignores y=0.
            if ((hasIndicator || layerType == LAYER_TYPE_NONE) && !blockScroll) {
                post(new Runnable() {
                    public void run() {
                        scrollTo(0, 1);
                    }
                });
            }
            // The immediate hide runs only on the UI thread and schedules no fade-in; the next
            // load's picture or delayed show fades the view back in.
            if (Utils.isUiThread()) {
                hide(false);
            }
        }
    }

    /**
     * True after loadUrl("about:blank"), false after any other URL or loaded data.
     */
    private boolean blank;

    /**
     * The first picture after a load hides the indicator and fades in, or restarts ScrollUpdater's
     * fade timer. It also re-pads the page for any ad.
     */
    @Override
    public void onNewPicture(WebView view, Picture picture) {
        // OR-ing keeps the ready call pending across pictures drawn before progress reaches 100.
        callTropoReady |= refresh;
        if (refresh) {
            hideIndicator();
            if (scrollUpdater == null) {
                show(200);
            } else {
                scrollUpdater.animStart = System.currentTimeMillis();
            }
            refresh = false;
            if (adContainer != null) {
                adSizeChanged(adContainer.getMeasuredWidth(), adContainer.getMeasuredHeight());
            }
            if (getSettings().getLoadWithOverviewMode()) {
                setInitialScale((int) getScaleX());
            }
        }
        // Calls tropoContextReady once per load, then stops listening until the next load
        // re-registers.
        if (callTropoReady && getProgress() == 100) {
            loadUrl("javascript: tropoContextReady()");
            callTropoReady = false;
            setPictureListener(null);
        }
    }

    private IndicatorContainer indicator;

    /**
     * Only an indicator set or found explicitly is shown; the parent fallback in hideIndicator is
     * not used here.
     */
    public void showIndicator() {
        if (indicator != null) {
            indicator.showIndicator();
        }
    }

    /**
     * Always schedules extra redraws. With no stored indicator, it hides one only when the direct
     * parent is an IndicatorContainer.
     */
    public void hideIndicator() {
        fixRendering();
        if (hasIndicator) {
            if (indicator != null) {
                indicator.hideIndicator();
            } else {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null && parent instanceof IndicatorContainer) {
                    ((IndicatorContainer) parent).hideIndicator();
                }
            }
        }
    }

    /**
     * Passing null keeps hasIndicator at its old value.
     */
    public void setIndicator(IndicatorContainer indicator) {
        this.indicator = indicator;
        if (indicator != null) {
            hasIndicator = true;
        }
    }

    /**
     * Enabling removes the touch listener entirely, including the focus listener added in init.
     * Disabling consumes only MOVE events, so taps still reach the page.
     */
    public void setScrollEnabled(boolean value) {
        if (value) {
            blockScroll = false;
            setVerticalScrollBarEnabled(true);
            setHorizontalScrollBarEnabled(true);
            setOnTouchListener(null);
        } else {
            blockScroll = true;
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }
    }

    /**
     * Observer callbacks are named methods of this class; if one cannot be found, registration of
     * it and any later ones is silently skipped.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        try {
            NotificationCenter.addObserver(this, "app.exit_to_background", "pausePlayers");
            NotificationCenter.addObserver(this, "app.launch_from_background", "resume");
            NotificationCenter.addObserver(this, "app.orientation_changed", "onOrientationChange");
        } catch (SecurityException ignore) {
        } catch (NoSuchMethodException ignore) {
        }
        resume();
    }

    /**
     * After unregistering, the view is destroyed if so configured, otherwise its media is paused.
     */
    @Override
    protected void onDetachedFromWindow() {
        attachedToWindow = false;
        super.onDetachedFromWindow();

        NotificationCenter.removeObserver(this, "app.exit_to_background");
        NotificationCenter.removeObserver(this, "app.launch_from_background");
        NotificationCenter.removeObserver(this, "app.orientation_changed");

        if (destroyOnDetachFromWindow) {
            destroy();
        } else {
            pausePlayers();
        }
    }

    public void onOrientationChange() {
        fixRendering();
    }

    /**
     * Posts five invalidations from a background thread, 500 ms apart, covering about 2.5 s after
     * the trigger.
     */
    private void fixRendering() {
        Thread thread = new Thread() {
            public void run() {
                for (int i = 0; i < 5; i++) {
                    postInvalidate();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    public boolean isAttachedToWindowPreKitKat() {
        return attachedToWindow;
    }

    public void setDestroyOnDetachFromWindow(boolean value) {
        destroyOnDetachFromWindow = value;
    }

    /**
     * Calls a public onResume found by reflection, so nothing happens where the platform WebView
     * has none.
     */
    public void resume() {
        try {
            Method method = getClass().getMethod("onResume");
            method.invoke(this);
        } catch (SecurityException ignore) {
        } catch (IllegalAccessException ignore) {
        } catch (InvocationTargetException ignore) {
        } catch (IllegalArgumentException ignore) {
        } catch (NoSuchMethodException ignore) {
        }
    }

    /**
     * Cancels pending cache requests before destroying the WebView. wasDestroyed then makes later
     * load and clear calls return early.
     */
    @Override
    public void destroy() {
        for (Future<?> f : resList) {
            if (f != null) {
                f.cancel(true);
            }
        }
        resList.clear();

        super.destroy();
        NotificationCenter.removeObserver(this);
        wasDestroyed = true;
    }

    /**
     * Pauses every audio and video element by script, then calls onPause by reflection when
     * present. The script goes through super.loadUrl, so no redraw thread is started, and it is
     * skipped if the view was destroyed before the post runs.
     */
    public void pausePlayers() {
        TroposphereActivity.handler.post(new Runnable() {
            public void run() {
                if (wasDestroyed) {
                    return;
                }
                HtmlView.super.loadUrl(
                        "javascript: " +
                                "var audios=document.getElementsByTagName('audio');" +
                                "for (var i=0; i<audios.length; i++)audios[i].pause(); " +
                                "var videos = document.getElementsByTagName('video');" +
                                "for (var i=0; i<videos.length; i++)" +
                                "videos[i].pause();"
                );
            }
        });
        try {
            Method method = getClass().getMethod("onPause");
            method.invoke(this);
        } catch (SecurityException ignore) {
        } catch (NoSuchMethodException ignore) {
        } catch (IllegalArgumentException ignore) {
        } catch (IllegalAccessException ignore) {
        } catch (InvocationTargetException ignore) {
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        if (!blockScroll) {
            super.scrollBy(x, y);
        }
    }

    /**
     * y=0 is ignored, as is every call while scrolling is blocked. Otherwise y is limited so the
     * visible area stays within content. For example, a 800 px view, 1000 px content and y=500
     * gives min(500, max(200, 1)) = 200.
     */
    @Override
    public void scrollTo(int x, int y) {
        // keeps the scroll position within the content height
        if (!blockScroll && y != 0) {
            Rect rect = new Rect();
            getLocalVisibleRect(rect);
            int h = (int) (getContentHeight() * getScale());
            super.scrollTo(x, rect.height() + y > h ? Math.min(y, Math.max(h - rect.height(), 1)) : y);
        }
    }

    /**
     * With no indicator stored, walks up the ancestors and keeps the first IndicatorContainer
     * found.
     */
    public void setHasIndicator(boolean value) {
        hasIndicator = value;
        if (indicator == null) {
            ViewGroup vg = (ViewGroup) getParent();
            while (vg != null) {
                if (vg instanceof IndicatorContainer) {
                    indicator = (IndicatorContainer) vg;
                    break;
                } else {
                    vg = (ViewGroup) vg.getParent();
                }
            }
        }
    }

    private boolean blockTouch;

    @Override
    public void setBlockTouchEvent(boolean b) {
        blockTouch = b;
    }

    /**
     * While touches are blocked, the event is reported as handled without being dispatched.
     */
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        return blockTouch || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return blockTouch || super.onTouchEvent(ev);
    }

    /**
     * Turns fading off for every instance, including ones already created.
     */
    public static void disableEnterFadeInAnimation() {
        fadeInAnimationEnabled = false;
    }

    public void setInstanceDisableEnterFadeInAnimation() {
        instanceFadeInAnimationEnabled = false;
        // a page loaded before this was hidden for a fade-in that show() now skips: it shows at once
        if (showAnimation) {
            showAnimation = false;
            clearAnimation();
            setAlpha(1f);
        }
    }

    public interface JumpTarget {
        boolean jumpToUrl(String url);
    }

    private JumpTarget jumpTarget;

    public void setJumpTarget(JumpTarget jumpTarget) {
        this.jumpTarget = jumpTarget;
    }

    /**
     * Every load is ignored after destroy. A javascript: URL only triggers redraws. Any other URL
     * updates blank, and an http(s) URL also starts the picture-driven fade-in, hiding the page
     * unless it is about:blank.
     */
    @Override
    public void loadUrl(String url) {
        if (wasDestroyed) {
            return;
        }
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            fixRendering();
        } else {

            blank = url.equals("about:blank");
            if (url.matches("https?://.*")) {
                setPictureListener(this);
                contentLoaded = true;
                refresh = true;

                if (!blank) {
                    hide(true);
                }
            }
        }
    }

    public boolean isBlank() {
        return blank;
    }

    /**
     * The plugin surface is taken out of the on-top Z order before being added like any other
     * child.
     */
    @Override
    public void addView(@NonNull View child, int index) {
        if (child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
            SurfaceView sv = (SurfaceView) child;
            sv.setZOrderOnTop(false);
        }
        super.addView(child, index);
    }

    /**
     * Loads directly on the main thread; from another thread it jumps the handler queue. Null
     * arguments are logged but still passed, and null data makes the load return early.
     */
    public void loadDataWithBaseUrl(final String baseUrl, final String htmlData) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            loadDataWithBaseURL(baseUrl, htmlData, "text/html", "UTF-8", baseUrl);
        } else {
            TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (baseUrl == null || htmlData == null) {
                        Logger.error(String.format("Bad data %s %s", baseUrl == null ? "baseUrl is null" : "", htmlData == null ? "htmlData is null" : ""), new Exception());
                    }
                    loadDataWithBaseURL(baseUrl, htmlData, "text/html", "UTF-8", baseUrl);
                }
            });
        }
    }

    /**
     * Fades only when a hide is pending and both fade flags are on, going from 0.2 to full
     * opacity. It clears scrollUpdater in every case, ending any deferral.
     */
    private void show(int duration) {
        scrollUpdater = null;
        if (!fadeInAnimationEnabled || !instanceFadeInAnimationEnabled || !showAnimation) {
            return;
        }
        showAnimation = false;
        if (layerType != LAYER_TYPE_NONE) {
            AlphaAnimation alpha = new AlphaAnimation(0.2f, 1.0f);
            alpha.setDuration(duration);
            startAnimation(alpha);
        } else {
            LayoutAnimator.getFadeAnimator(this, 0.2f, 1.0f).setDuration(duration);
        }
    }

    /**
     * Makes the view transparent and marks a fade-in as pending. With a delay, it schedules a
     * fallback fade after 500 ms. If a restore is pending, that fallback only restarts
     * ScrollUpdater's fade timer.
     */
    private void hide(boolean animateWithDelay) {
        if (fadeInAnimationEnabled && instanceFadeInAnimationEnabled) {
            if (layerType != LAYER_TYPE_NONE) {
                AlphaAnimation alpha = new AlphaAnimation(0f, 0f);
                alpha.setDuration(1);
                alpha.setFillAfter(true);
                showAnimation = true;
                startAnimation(alpha);
            } else {
                setAlpha(0f);
                showAnimation = true;
            }
            if (animateWithDelay) {
                postDelayed(new Runnable() {
                    public void run() {
                        if (scrollUpdater == null) {
                            show(200);
                        } else {
                            scrollUpdater.animStart = System.currentTimeMillis();
                        }
                    }
                }, 500);
            }
        }
    }

    private AdContainer adContainer;
    private String adPosition;

    /**
     * Places the ad at the page origin, full width, and listens for its size so the page can be
     * padded.
     */
    public void addAd(AdContainer adContainer, String adPosition) {
        AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0);
        addView(adContainer, p);
        adContainer.setAdSizeListener(this);
        this.adContainer = adContainer;
        this.adPosition = adPosition;
    }

    /**
     * Converts the ad height to CSS pixels by dividing by the page scale; for example, 100 px at
     * scale 2 gives 50px padding. A top ad (also the default when the position is null) pads the
     * top. A bottom ad pads the bottom and, 50 ms later, is moved to the content height minus its
     * own height.
     */
    @Override
    public void adSizeChanged(final int width, final int height) {
        if (adContainer != null) {
            int h = (int) (height / getScale());
            if (adPosition == null || adPosition.equals("top")) {
                loadUrl(String.format("javascript: (function () { document.body.style.paddingTop='%dpx';}())", h));
            } else {
                loadUrl(String.format("javascript: (function () { document.body.style.paddingBottom='%dpx';}())", h));
                postDelayed(new Runnable() {
                    public void run() {
                        int h = (int) (getContentHeight() * getScale());
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) adContainer.getLayoutParams();
                        lp.y = h - height;
                        adContainer.setLayoutParams(lp);
                    }
                }, 50);
            }
        }
    }

    /**
     * Replaces the chrome client, so this restore's progress callbacks drive the scroll and the
     * fade.
     */
    public void setScrollToRestore(int scroll) {
        scrollUpdater = new ScrollUpdater(scroll);
        setWebChromeClient(scrollUpdater);
    }

    public void disableZoom() {
        WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
    }

    /**
     * Restores a saved scroll once a non-blank page reaches 100% progress, then fades the page in.
     * Fade time is measured from animStart.
     */
    private class ScrollUpdater extends VideoClient {
        private final int scroll;

        public long animStart;
        private boolean restored;

        public ScrollUpdater(int scroll) {
            this.scroll = scroll;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100 && !restored && !isBlank()) {
                TroposphereActivity.handler.postDelayed(new Runnable() {
                    public void run() {
                        scrollToY(scroll);
                    }
                }, 50);
                restored = true;
            }
        }

        private void scrollToY(final int y) {
            scrollToY(y, 0);
        }

        /**
         * Retries every 50 ms while the content is shorter than the target, up to a delay of 1000
         * ms (about 20 tries), or while the first picture is still pending. Each try also calls
         * show, which clears scrollUpdater.
         */
        private void scrollToY(final int y, final int delay) {
            Rect rect = new Rect();
            getLocalVisibleRect(rect);
            int h = (int) (getContentHeight() * getScale());
            if ((h < y && delay < 1000) || refresh) {
                TroposphereActivity.handler.postDelayed(new Runnable() {
                    public void run() {
                        scrollToY(y, delay + 50);
                        show(getAnimTime());
                    }
                }, 50);
            } else {
                int scrollY = y;
                if (rect.height() + scrollY > h) {
                    scrollY = Math.min(scrollY, Math.max(h - rect.height(), 1));
                }
                scrollTo(0, scrollY);
                show(getAnimTime());
            }
        }

        /**
         * The fade lasts the time since animStart plus 10 ms, kept between 1 and 200; for example,
         * 50 ms elapsed gives 60.
         */
        private int getAnimTime() {
            int ret = (int) (10 + System.currentTimeMillis() - animStart);
            return Math.max(1, Math.min(200, ret));
        }
    }

    /**
     * Called from page script; the URL is resolved against the last base URL and then dispatched
     * on the UI thread like a clicked link.
     */
    @JavascriptInterface
    public void handleUrl(final String url) {
        post(new Runnable() {
            @Override
            public void run() {
                String realUrl = Utils.realUrl(url, baseUrl);
                processUrl(realUrl);
            }
        });
    }

    @JavascriptInterface
    public void enablePushNotifications() {
        NotificationCenter.postNotification("app.enable_push_notifications");
    }

    @JavascriptInterface
    public void persist(String jsonParameters) {
        Environment.getInstance().persist(jsonParameters);
    }

    /**
     * Builds a modal dialog that cannot be cancelled. The positive button appears only when it has
     * a label; the negative button is always added. The named JavaScript callback receives true
     * for the positive button and false otherwise.
     */
    @JavascriptInterface
    public void messageBox(String title, String message, String negativeButtonLabel, String positiveButtonLabel, final String jsCallbackFunctionName) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        if (!TextUtils.isEmpty(title)) {
            alertDialogBuilder.setTitle(title);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(jsCallbackFunctionName)) {
                    boolean boolResult = (which == DialogInterface.BUTTON_POSITIVE);
                    final String jsFunctionToExecute = String.format("javascript:%s(%b)", jsCallbackFunctionName, boolResult);

                    TroposphereActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadUrl(jsFunctionToExecute);
                        }
                    });
                }
            }
        };

        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false);

        if(!TextUtils.isEmpty(positiveButtonLabel)) {
            alertDialogBuilder.setPositiveButton(positiveButtonLabel, listener);
        }

        alertDialogBuilder.setNegativeButton(negativeButtonLabel, listener);

        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                alertDialogBuilder.show();
            }
        });
    }

    /**
     * A non-empty parameter string must be JSON text.
     */
    @JavascriptInterface
    public void trackEvent(String eventName, String eventParameters) {
        if(TextUtils.isEmpty(eventParameters)) {
            NotificationCenter.postNotification("app.track_event", "name", eventName);
        } else {
            NotificationCenter.postNotification("app.track_event", "name", eventName, "params", new JSONObject(eventParameters));
        }
    }

    /**
     * Returns the environment lookup serialized as JSON text.
     */
    @JavascriptInterface
    public String getEnvValue(String key) {
        return JSON.serialize(Environment.getInstance().search(key));
    }

    /**
     * A stream that WebCache fills asynchronously. Reads and close yield in a loop until one of
     * the three callbacks clears wait. After a failure or cancellation the buffer stays null, so
     * reads return -1 and the body is empty.
     */
    private class AsyncByteArrayInputStream extends InputStream implements WebCache.AsyncRequestListener {
        private ByteArrayInputStream stream;

        /**
         * Volatile so the callback thread's update is seen by the WebView thread spinning in read.
         */
        private volatile boolean wait = true;

        @Override
        public void requestFinished(CacheResponse response) {
            stream = new ByteArrayInputStream(response.getData());
            wait = false;
        }

        @Override
        public void requestFailed(CacheResponse response) {
            wait = false;
        }

        @Override
        public void requestCancelled() {
            wait = false;
        }

        @Override
        public int read() throws IOException {
            while (wait) {
                Thread.yield();
            }
            return stream == null ? -1 : stream.read();
        }

        @Override
        public void close() throws IOException {
            while (wait) {
                Thread.yield();
            }
            if (stream != null) {
                stream.close();
            }
            super.close();
        }

        @Override
        public int read(@NonNull byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
            while (wait) {
                Thread.yield();
            }
            return stream == null ? -1 : stream.read(buffer, offset, length);
        }
    }
}
