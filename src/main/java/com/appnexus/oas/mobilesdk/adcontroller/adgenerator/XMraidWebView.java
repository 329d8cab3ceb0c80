/*
 * Hosts ad markup in a WebView with JavaScript on and caching off and, when MRAID is enabled,
 * attaches the JavaScript bridge and the MRAID configuration. When a page finishes and was not
 * left by a redirect, its MRAID state is pushed in a fixed order that ends with the ready event.
 * Every finished page then sends its HTML back through the bridge. Navigation after a click goes
 * to browser hooks rather than loading in place, and a loaded flag, set by the bridge and cleared
 * on reset, decides whether injected JavaScript runs.
 */
package com.appnexus.oas.mobilesdk.adcontroller.adgenerator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appnexus.oas.mobilesdk.XAdView;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;
import com.appnexus.oas.mobilesdk.utilities.XUtility;

@SuppressLint("SetJavaScriptEnabled")
public class XMraidWebView extends WebView {
    private String TAG = this.getClass().getSimpleName();
    /**
     * A static counter seeded with the current time and shared by all instances; getIdForView
     * increments it to give each new view a different id.
     */
    private static long viewId = System.currentTimeMillis();
    private boolean mraidLoaded = false;
    private Object mraidLoadSync = new Object();
    protected XAdView adViewContainer;
    protected XMraidJsInterface javascriptInterface;
    private XMraidConfiguration xMRAIDProperties;
    private final boolean isMRAIDSupported;
    protected int defaultHeight = 0;
    protected int defaultWidth = 0;
    protected String webData = "";
    /**
     * This decides whether the next navigation counts as a click, and it is reset to false
     * whenever the web view client is created.
     */
    protected boolean isClicked;

    // Constructor
    public XMraidWebView(XAdView adView, boolean isMRAIDSupported, XMraidConfiguration.PLACEMENT_TYPES placementType) {
        super(adView.getContext());
        this.setId(getIdForView());
        adViewContainer = adView;
        this.isMRAIDSupported = isMRAIDSupported;
        setWebviewClient(adView);
        setWebviewSettings();
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Without MRAID support the bridge and configuration stay null. Both getters then return
        // null, and the MRAID setup in onPageFinished is skipped.
        if (this.isMRAIDSupported) {
            javascriptInterface = new XMraidJsInterface(adView, this);
            xMRAIDProperties = new XMraidConfiguration(adView, this, placementType);
        }
    }

    //Client object for webview
    private void setWebviewClient(XAdView xAdView) {
        setWebChromeClient(new AdWebChromeClient());
        setWebViewClient(new AdWebViewClient(xAdView.getContext()));
    }

    private final class AdWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        // This method is used for logging JavaScript messages, which is helpful
        // to the developer.
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Every console message is logged at error level, whatever its own level.
            XLogUtil.e(TAG, "JAVASCRIPT ERROR - " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private final class AdWebViewClient extends WebViewClient {
        private boolean isRedirect;
        private Context context;

        public AdWebViewClient(Context context){
            isClicked = false;
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            XLogUtil.d("shouldOverrideUrlLoading", "isClicked: " + isClicked);
            XLogUtil.d(TAG, "onPage shouldOverrideUrlLoading, url: " + url);

            // intercept navigation if a user has clicked
            if (isClicked) {
                // The ad slot configuration chooses the hook, and returning true in either branch
                // stops this view from loading the URL.
                if (adViewContainer.getAdSlotConfiguration().isOpenInExternalBrowser()) //opens in external browser
                 {
                    openInExternalBrowser(url, context);
                } else // Open in In-app browser
                 {
                    openInAppBrowser(url, context);
                }
                return true; // we have handled the call, a browser is being opened.
            } else { // the user has not clicked, so this is a redirect
                // Marks the page being left as a redirect so its onPageFinished skips MRAID setup.
                isRedirect = true;
                return false; // let the webview load the url itself so onPageFinished is called
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            // The redirect mark is cleared when the next page starts, so the page reached after a
            // redirect gets full MRAID setup when it finishes.
            isRedirect = false;
            XLogUtil.d(TAG, "onPageStarted, url" + url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            XLogUtil.d(TAG, "onPageFinished: isMetaRefresh: " + isRedirect);
            XLogUtil.d(TAG, "isMRAIDSupported: " + isMRAIDSupported);

            // Placement type and screen size are set first, then default and current position,
            // both at the origin with the stored size (320 by 50 gives 0, 0, 320, 50), then
            // viewability. fireReadyEvent comes last so the ad reads complete state. An exception
            // stops the remaining steps and is only logged.
            if (!isRedirect) {
                if (isMRAIDSupported) {
                    try {
                        xMRAIDProperties.setPlacementType();
                        xMRAIDProperties.setMaxScreenSize();
                        xMRAIDProperties.setDefaultPosition(0, 0, defaultWidth,
                                defaultHeight);
                        xMRAIDProperties.setCurrentPosition(0, 0, defaultWidth,
                                defaultHeight);
                        xMRAIDProperties.setViewable(getVisibility() == View.VISIBLE);
                        xMRAIDProperties.fireReadyEvent();
                    } catch (Exception e) {
                        XLogUtil.e("onPageFinished", "Error setting MRAID properties.");
                    }
                }
            }
            if (isRedirect) {
                isRedirect = false;
            }
            // This runs on every finish, redirect or not. It reads the whole document's outer HTML
            // and calls the bridge registered as XMraidWebView, which exists only when MRAID is
            // supported.
            webView.loadUrl( "javascript:( function () { var resultSrc = document.getElementsByTagName('html')[0].outerHTML; window.XMraidWebView.htmlContentAfterLoading(resultSrc);} ) ()" );
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);
            XLogUtil.e("XAdWebView", "  onReceivedError" + errorCode
                    + ":" + description);
        }
    }

    @SuppressLint("NewApi")
    private void setWebviewSettings() {
        WebSettings settings = this.getSettings();

        // JavaScript must be on for the MRAID bridge. Saved passwords and form data are off, and
        // LOAD_NO_CACHE makes each load ignore cached copies.
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }


    /**
     * Both hooks are empty here, so a clicked link is consumed with no effect unless a subclass
     * overrides them.
     */
    protected void openInAppBrowser(String url, Context context) {

    }

    protected void openInExternalBrowser(String url, Context context) {
    }


    //creates view ids for view
    private synchronized int getIdForView() {

        viewId++;
        // The cast keeps only the low 32 bits of the long counter, so an id can be negative.
        return (int) viewId;
    }

    //Mraid Handling methods
    public void setMraidLoaded(boolean mraidLoaded) {
        synchronized (mraidLoadSync) {
            this.mraidLoaded = mraidLoaded;
            // notify wakes one thread waiting on mraidLoadSync, if any.
            mraidLoadSync.notify();
        }
    }

    public boolean getMraidLoaded() {
        synchronized (mraidLoadSync) {
            return mraidLoaded;
        }
    }

    public XMraidJsInterface getJavascriptInterface() {
        return javascriptInterface;
    }

    public XMraidConfiguration getXMRAIDProperties(){
        return xMRAIDProperties;
    }

    /** Called internally to refresh flagging for an internal webview within the
     * ad before attempting to load a new. */
    public synchronized void resetForNewAd() {
        // The current load is stopped and the view blanked before the flag is cleared, so scripts
        // are dropped until the new ad reports mraidLoaded again.
        stopLoading();
        clearView();
        setMraidLoaded(false);
    }

    /** Called to inject specified JavaScript into the internal webview of the AdView. */
    public synchronized void injectJavaScript(String js) {
        try {
            if (isMRAIDSupported) {
                // Scripts are dropped, not queued, while MRAID is off or not yet loaded, and
                // exceptions from evaluation are logged and swallowed.
                if(getMraidLoaded()) {
                    XLogUtil.i("injectJavascript", js);
                    XUtility.evaluateJavascript(this, js);
                } else {
                    XLogUtil.d("injectJavascript", "MRAID not loaded");
                }
            } else {
                XLogUtil.d("injectJavascript", "disabled, skipping");
            }
        } catch (Exception e) {
            XLogUtil.d("injectJavascript - exception", "Exception: " + e.getMessage());
        }
    }
}
