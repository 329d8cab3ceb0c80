/*
 * Answers whether an MRAID ad may use SMS, phone, calendar, picture storage and inline video, and
 * launches external video playback. isSupported maps a feature enum value to one check. Each check
 * works out its answer once, from a permission test, the platform version or a fixed true, and
 * keeps it for later calls. playVideo starts a VIEW intent only when the scheme is a network
 * stream and some activity can handle it.
 */
package com.appnexus.oas.mobilesdk.adcontroller.adgenerator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.appnexus.oas.mobilesdk.listeners.IMRAIDStateListener;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Helper class for determining if MRAID features are available in the host application.
 *  Support is determined by permission checks and platform version, and cached after the first check. */
public class XMraidDeviceFeatures {
    private final Context context;
    IMRAIDStateListener.FeatureSupportHandler featureSupportHandler;
    /**
     * Null means not yet checked. After the first call to the matching check the value is kept for
     * the life of this object, so a permission granted or revoked later is not seen.
     */
    private Boolean isSmsSupport = null, isPhoneSupport = null, isCalendarSupport = null, isPictureSupport = null, isInlineVideoSupport = null;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Created on first use in parseDateString and then reused; that method is synchronized because
     * SimpleDateFormat keeps mutable parsing state.
     */
    private SimpleDateFormat dateFormat = null;
    final XMraidWebView xMraidWebView;

    // Constructor for determining device feature support
    public XMraidDeviceFeatures(Context context, XMraidWebView xMraidWebView) {
        this.context = context;
        this.xMraidWebView = xMraidWebView;
    }

    //To check feature compatibility based on feature type
    public boolean isSupported(XMraidConfiguration.FEATURES asSupportedFeatures) {
        boolean asToReturn = false;
        // Any enum value without a case here falls to default and reports false.
        switch (asSupportedFeatures) {
            case SMS:
                asToReturn = smsSupport();
                break;
            case TEL:
                asToReturn = phoneSupport();
                break;
            case CALENDAR:
                asToReturn = calendarSupport();
                break;
            case STORE_PICTURE:
                asToReturn = storePictureSupport();
                break;
            case INLINE_VIDEO:
                asToReturn = inlineVideoSupport();
                break;
            default:
                break;
        }
        return asToReturn;
    }

    public synchronized void setFeatureSupportHandler(IMRAIDStateListener.FeatureSupportHandler featureSupportHandler) {
        this.featureSupportHandler = featureSupportHandler;
    }

    public synchronized IMRAIDStateListener.FeatureSupportHandler getFeatureSupportHandler() {
        return featureSupportHandler;
    }

    // Helper methods for individual feature checks
    public boolean storePictureSupport() {
        // There is no permission or version test, so picture storage reads as supported on the
        // first call and on every call after it.
        if (isPictureSupport == null)
            isPictureSupport = true;
        XLogUtil.d(TAG, "storePictureSupport():" + isPictureSupport);
        return isPictureSupport;
    }

    public boolean smsSupport() {
        if (isSmsSupport == null) {
            // The permission counts if either the calling process or this app holds it, and only a
            // PERMISSION_GRANTED result counts as support.
            isSmsSupport = context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
        }
        XLogUtil.d(TAG, "smsSupport():" + isSmsSupport);
        return isSmsSupport;
    }

    public boolean phoneSupport() {
        if (isPhoneSupport == null) {
            isPhoneSupport = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        }
        XLogUtil.d(TAG, "phoneSupport():" + isPhoneSupport);
        return isPhoneSupport;
    }

    public boolean calendarSupport() {
        if (isCalendarSupport == null) {
            // Both calendar permissions are required. Because && short-circuits, READ_CALENDAR is
            // checked only when WRITE_CALENDAR is granted.
            isCalendarSupport = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                             && context.checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        }
        XLogUtil.d(TAG, "calendarSupport():" + isCalendarSupport);
        return isCalendarSupport;
    }

    // Parses a date string into milliseconds, falling back to the current time on failure
    private synchronized Long parseDateString(String date) {
        // Any failure, such as a null input or text that does not match the pattern, returns the
        // current time instead. Callers therefore always get a value and cannot tell a bad date
        // from now.
        Long lToReturn = 0L;
        try {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-FF'T'HH:mmZ");
            }
            Date myDate = dateFormat.parse(date);
            lToReturn = myDate.getTime();
        } catch (Exception ex) {
            String msg = "Device Features exception parsing in date :" + ex.getMessage();
            XLogUtil.d(TAG, msg);
            lToReturn = System.currentTimeMillis();
        }
        return lToReturn;
    }

    public boolean inlineVideoSupport() {
        if (isInlineVideoSupport == null) {
            // Devices below API level 11 report no inline video, and the answer is cached like the
            // permission checks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                isInlineVideoSupport = false;
            } else {
                isInlineVideoSupport = true;
            }
        }
        return isInlineVideoSupport;
    }

    // Launch a video player to play specified video (destination); returns an error message or null
    public String playVideo(String destination) {
        String sReturn = null;
        Uri oUri = Uri.parse(destination);
        if (!isPlayableScheme(oUri.getScheme())) {
            return "Unsupported video URI scheme, skipping...";
        }
        Intent oIntent = new Intent(Intent.ACTION_VIEW, oUri);
        oIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        oIntent.setComponent(null);
        oIntent.setSelector(null);

        // resolveActivity gives null when no installed activity matches, which keeps startActivity
        // from throwing ActivityNotFoundException. A null return from playVideo means a player was
        // started.
        if (oIntent.resolveActivity(context.getPackageManager()) == null) {
            sReturn = "No video playback handler found, skipping...";
        } else {
            context.startActivity(oIntent);
        }
        return sReturn;
    }

    // Video destinations are network streams
    private static boolean isPlayableScheme(String scheme) {
        // The comparison ignores case, so "HTTPS" passes, and a null scheme matches none of the
        // three.
        return "http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme)
                || "rtsp".equalsIgnoreCase(scheme);
    }
}
