/*
 * Bridges calls from the ad's JavaScript to Java. The constructor registers this object on the web
 * view under the name window.XMraidWebView, and most annotated methods log the call and forward it
 * to a listener, which is that same web view cast to IMRAIDStateListener. The orientation, resize
 * and expand setters parse a query-style string into name-value pairs and store them, and resize
 * and expand later hand the stored pairs on. Calls come in on the WebView's JavaScript thread, so
 * each property list has its own lock object and most other calls lock on this.
 */
package com.appnexus.oas.mobilesdk.adcontroller.adgenerator;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.appnexus.oas.mobilesdk.XAdView;
import com.appnexus.oas.mobilesdk.listeners.IMRAIDStateListener;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public final class XMraidJsInterface {
    /**
     * This must match the object name page script calls, including the htmlContentAfterLoading
     * call that the web view injects whenever a page finishes.
     */
    private final String JAVASCRIPT_METHOD_PREFIX = "XMraidWebView";

    private final XAdView adView;
    private final XMraidWebView webView;
    /**
     * Holds the latest parsed orientation pairs and stays unchanged if a later string fails to
     * parse.
     */
    private List<NameValuePair> orientationProperties = null;
    private final Object orientationSyncObject = new Object();
    /**
     * This stays null until setExpandProperties succeeds, so an expand() before that passes null
     * to the listener.
     */
    public List<NameValuePair> expandProperties = null;
    private final Object expandSyncObject = new Object();
    private List<NameValuePair> resizeProperties = null;
    private final Object resizeSyncObject = new Object();
    IMRAIDStateListener mraidStateListener;

    public XMraidJsInterface(XAdView adView, XMraidWebView xMraidWebView) {
        this.adView = adView;
        this.webView = xMraidWebView;
        // The passed web view must implement IMRAIDStateListener. Otherwise this cast throws
        // ClassCastException and the object is never registered.
        mraidStateListener = (IMRAIDStateListener) xMraidWebView;
        // addJavascriptInterface takes effect from the next page load, so this object must exist
        // before the ad content is loaded.
        this.webView.addJavascriptInterface(this, JAVASCRIPT_METHOD_PREFIX);
    }

    @JavascriptInterface
    public void mraidLoaded(){
        synchronized (this){
            XLogUtil.d("JavascriptInterface", "mraidLoaded");
            // The flag is set before the listener hears onLoaded, so injectJavaScript on the web
            // view already accepts scripts during that callback.
            webView.setMraidLoaded(true);
            if (mraidStateListener != null) {
                mraidStateListener.onLoaded();
            }
        }
    }

    @JavascriptInterface
    public void log(String message) {
        synchronized (this) {
            XLogUtil.d("JavascriptInterface", "log message=" + message);
        }
    }

    @JavascriptInterface
    public void open(String componentID) {
        synchronized (this) {
            XLogUtil.d("JavascriptInterface", "open");
            // A null component id is dropped with no event.
            if (componentID != null) {
                if(mraidStateListener != null){
                    mraidStateListener.onOpen(componentID);
                }
            }
        }
    }

    @JavascriptInterface
    public void storePicture(String url) {
        synchronized (this) {
            XLogUtil.d("JavascriptInterface", "storePicture");
            if(url != null){
                if(mraidStateListener != null){
                 mraidStateListener.onStorePicture(url);
                }
            }
        }
    }

    @JavascriptInterface
    public void setOrientationProperties(String properties) {
        synchronized (orientationSyncObject) {
            XLogUtil.d("JavascriptInterface", "setOrientationProperties: " + properties);
            try {
                // Prefixing a fixed dummy URL lets URLEncodedUtils split the string on & and = and
                // decode it as UTF-8. For example,
                // "allowOrientationChange=true&forceOrientation=portrait" gives two pairs. A
                // character not allowed in a URI makes the constructor throw, and the earlier
                // pairs stay in place.
                URI orientationPropertiesURI = new URI("http://orientation.properties?" + properties);
                orientationProperties = URLEncodedUtils.parse(orientationPropertiesURI, "UTF-8");
                convertOrientationProperties(orientationProperties);

                if (mraidStateListener != null) {
                    mraidStateListener.onOrientationChange(orientationProperties);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void playVideo(String SrcUri) {
        synchronized (this) {
            XLogUtil.d("XMraidWebView", "playVideo: URI: " + SrcUri);
            // The URI is passed on unchecked, including null.
            if (mraidStateListener != null)
                mraidStateListener.onPlayVideo(SrcUri);
        }
    }

    @JavascriptInterface
    public void setResizeProperties(String properties) {
        synchronized (resizeSyncObject){
            XLogUtil.d("JavascriptInterface", "setResizeProperties : " + properties);
            try {
                URI resizePropertiesURI = new URI("http://resize.properties?" + properties);
                // A failed parse is only logged, and the earlier resize pairs stay.
                resizeProperties = URLEncodedUtils.parse(resizePropertiesURI, "UTF-8");
            } catch (Exception e) {
                XLogUtil.d("setResizeProperties", "Exception setting resize properties from javascript: " + e.getLocalizedMessage());
            }
        }
    }

    @JavascriptInterface
    public void resize() {
        // This shares the lock with setResizeProperties, so a resize never runs while new
        // properties are being stored.
        synchronized (resizeSyncObject){
            XLogUtil.d("JavascriptInterface", "resize");
            // A resize needs an earlier successful setResizeProperties with at least one pair.
            // Otherwise the ad gets an MRAID error event for the resize action and the listener is
            // not called.
            if(resizeProperties != null && !resizeProperties.isEmpty()) {
                if(mraidStateListener != null) {
                    mraidStateListener.onResize(resizeProperties);
                }
            }else{
                webView.getXMRAIDProperties().fireErrorEvent("Resize parameters not set", "resize");
            }
        }
    }

    @JavascriptInterface
    public void setExpandProperties(String properties) {
        synchronized (expandSyncObject) {
            XLogUtil.d("JavascriptInterface", "setExpandProperties: " + properties);
            try {
                URI expandPropertiesURI = new URI("http://expand.properties?" + properties);
                expandProperties = URLEncodedUtils.parse(expandPropertiesURI, "UTF-8");
                XLogUtil.d("JavascriptInterface", "expandProperties: " + expandProperties);

                if (mraidStateListener != null) {
                    mraidStateListener.onExpandPropertiesSet(expandProperties);
                }
            } catch (Exception e) {
                XLogUtil.d("JavascriptInterface", "setExpandProperties Exception :" + e.getMessage());
            }
        }
    }

    /**
     * Copies each pair into a Bundle under its name and skips null entries and null names. A
     * repeated name keeps its last value, so "a=1&a=2" gives a -> "2".
     */
    private Bundle convertOrientationProperties(List<NameValuePair> orientationPropertiesMap) {
        Bundle orientationPropertiesBundle = new Bundle();

        if (orientationPropertiesMap != null) {
            for (NameValuePair nvp : orientationPropertiesMap) {
                if (nvp != null && nvp.getName() != null) {
                    orientationPropertiesBundle.putString(nvp.getName(), nvp.getValue());
                }
            }
        }
        return orientationPropertiesBundle;
    }

    @JavascriptInterface
    public void close() {
        synchronized (this) {
            XLogUtil.d("JavascriptInterface", "close");
            if (mraidStateListener != null) {
                mraidStateListener.onClose();
            }
        }
    }

    @JavascriptInterface
    public void expand() {
        synchronized (this) {
            XLogUtil.d("JavascriptInterface", "expand");
            if (mraidStateListener != null) {
                mraidStateListener.onExpand(expandProperties);
            }
        }
    }

    @JavascriptInterface
    public void createCalendarEntry(String calendarEventParameters) {
        XLogUtil.d("JavascriptInterface", "createCalendarEntry");
        synchronized (this) {
            try {
                // Malformed JSON throws here. The exception is logged together with the raw input,
                // and the listener is not called.
                JSONObject calendarEventParametersJSON = new JSONObject(calendarEventParameters);
                Bundle calendarEventParametersBundle = calendarParameteresToDataBundle(calendarEventParametersJSON);

                if (mraidStateListener != null) {
                    mraidStateListener.onCalendarOpen(calendarEventParametersBundle);
                }
            } catch (Exception e) {
                final String EXC_MSG = "Exception creating calendar event javascript: " + e.getMessage() + " using: " + calendarEventParameters;
                XLogUtil.d("JavascriptInterface", EXC_MSG);
            }
        }
    }

    /**
     * Copies only the keys whose names are returned for DESCRIPTION, LOCATION, START, END and
     * SUMMARY, each as a string, and ignores any other keys. A key missing from the JSON is left
     * out. If reading one key throws, the keys copied before it stay in the bundle and the rest
     * are skipped.
     */
    @JavascriptInterface
    private Bundle calendarParameteresToDataBundle(JSONObject calendarEventParameters) {
        Bundle calendarEventParametersBundle = new Bundle();

        if (calendarEventParameters != null) {
            try {
                String name = XMraidConfiguration.get_CALENDAR_EVENT_PARAMETERS_name(XMraidConfiguration.CALENDAR_EVENT_PARAMETERS.DESCRIPTION);
                if (calendarEventParameters.has(name)) {
                    String value = calendarEventParameters.getString(name);
                    calendarEventParametersBundle.putString(name, value);
                }
                name = XMraidConfiguration.get_CALENDAR_EVENT_PARAMETERS_name(XMraidConfiguration.CALENDAR_EVENT_PARAMETERS.LOCATION);
                if (calendarEventParameters.has(name)) {
                    String value = calendarEventParameters.getString(name);
                    calendarEventParametersBundle.putString(name, value);
                }
                name = XMraidConfiguration.get_CALENDAR_EVENT_PARAMETERS_name(XMraidConfiguration.CALENDAR_EVENT_PARAMETERS.START);
                if (calendarEventParameters.has(name)) {
                    String value = calendarEventParameters.getString(name);
                    calendarEventParametersBundle.putString(name, value);
                }
                name = XMraidConfiguration.get_CALENDAR_EVENT_PARAMETERS_name(XMraidConfiguration.CALENDAR_EVENT_PARAMETERS.END);
                if (calendarEventParameters.has(name)) {
                    String value = calendarEventParameters.getString(name);
                    calendarEventParametersBundle.putString(name, value);
                }
                name = XMraidConfiguration.get_CALENDAR_EVENT_PARAMETERS_name(XMraidConfiguration.CALENDAR_EVENT_PARAMETERS.SUMMARY);
                if (calendarEventParameters.has(name)) {
                    String value = calendarEventParameters.getString(name);
                    if (value == null) {
                        value = "summary";
                    }
                    calendarEventParametersBundle.putString(name, value);
                }
            } catch (Exception e) {
                final String EXC_MSG = "Exception processing calendar event properties from javascript: " + e.getMessage() + " using: " + calendarEventParameters.toString();
                XLogUtil.d("JavascriptInterface", EXC_MSG);
            }
        }
        return calendarEventParametersBundle;
    }


    @JavascriptInterface
    public void htmlContentAfterLoading(String resultSrc) {
        XLogUtil.d("JavascriptInterface"," htmlContentAfterLoading method called.");
        // The injected page-finished script passes the document's full outer HTML here, and it is
        // forwarded unchanged without taking a lock.
        mraidStateListener.onHTMLPageFinished(resultSrc);
    }
}
