/*
 * Shows a banner bitmap sized from the hosting XAdView and the slot configuration, and on tap
 * routes the stored click-through URL by scheme. The mailto, sms, tel and market schemes go to
 * system apps through intents, and anything else opens in an in-app or external browser. Each
 * system-app route first offers its intent to the IHandleClickToAction listener, and the
 * IAdClickListener hears when the app is left and when a browser opens or closes. The
 * isInBrowserLaunched flag links openUrl and the browser launchers to onWindowVisibilityChanged,
 * which reports onBrowserClose once the window shows again.
 */
package com.appnexus.oas.mobilesdk.ui.adview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.appnexus.oas.mobilesdk.IAdClickListener;
import com.appnexus.oas.mobilesdk.IBannerAd;
import com.appnexus.oas.mobilesdk.IHandleClickToAction;
import com.appnexus.oas.mobilesdk.XAdView;
import com.appnexus.oas.mobilesdk.configuration.XAdSlotConfiguration;
import com.appnexus.oas.mobilesdk.ui.custom.XInAppBrowser;
import com.appnexus.oas.mobilesdk.ui.custom.XInAppBrowserMaterialDesign;
import com.appnexus.oas.mobilesdk.utilities.XConstant;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;
import com.appnexus.oas.mobilesdk.utilities.XUtility;

import java.net.URLDecoder;

/**
 * ImageView that shows a banner creative and opens its click-through URL
 */
public class XBannerImageView extends ImageView implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();
    private Context context;
    private XAdView adViewContainer;

    private IAdClickListener adClickListener;
    private IBannerAd bannerAdListener;
    private IHandleClickToAction adClickToActionListener;
    private String clickThroughUrl = null;
    private XAdSlotConfiguration xAdSlotConfiguration;

    /**
     * Set when a browser is launched and cleared by onWindowVisibilityChanged after it reports
     * onBrowserClose. It is cleared only when an IAdClickListener exists.
     */
    private boolean isInBrowserLaunched = false;

    /**
     * This constructor leaves the container, listeners, URL and configuration unset, as do the two
     * attribute constructors. Only the full constructor sets up layout and click handling.
     */
    public XBannerImageView(Context context) {
        super(context);
    }

    /**
     * adViewContainer and the bitmap must be non-null, since the layout computation and the id
     * lookup below dereference them. The listeners may be null, because every use of them is
     * checked first.
     */
    public XBannerImageView(Context context, Bitmap bitmapImageFromURL, String
            clickThroughUrl, XAdSlotConfiguration xAdSlotConfiguration, XAdView
                                    adViewContainer, IAdClickListener adClickListener, IBannerAd
                                    bannerAdListener, IHandleClickToAction
                                    adClickToActionListener) {
        super(context);
        this.context = context;
        this.adViewContainer = adViewContainer;
        this.adClickListener = adClickListener;
        this.bannerAdListener = bannerAdListener;
        this.clickThroughUrl = clickThroughUrl;
        this.xAdSlotConfiguration = xAdSlotConfiguration;
        this.adClickToActionListener = adClickToActionListener;
        // The layout params are computed from the container's size and the configuration's scaling
        // flags before the bitmap is set.
        RelativeLayout.LayoutParams layoutParams = getUpdatedLayoutParams(context,
                bitmapImageFromURL, xAdSlotConfiguration, adViewContainer);
        this.setLayoutParams(layoutParams);
        this.setOnClickListener(this);
        this.setImageBitmap(bitmapImageFromURL);
        // The container must hold a view with id 1102, since the lookup result is used without a
        // check. Clicking that view reports onBannerClosed when a banner listener exists and then
        // hides it.
        adViewContainer.findViewById(1102).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerClosed();
                }
                adViewContainer.findViewById(1102).setVisibility(GONE);
            }
        });
    }

    public XBannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XBannerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Each desired dimension falls back to XUtility.getSizeInDP of a fixed value (50 tall, 320
     * wide) when the container's recorded dimension is WRAP_CONTENT or its default size is 0. A
     * non-scalable slot takes both sides from the bitmap. A scalable slot that keeps aspect ratio
     * takes the desired height and the bitmap width. Without aspect ratio it takes both desired
     * sizes and stretches with FIT_XY. Example: a WRAP_CONTENT container and a 300x250 bitmap,
     * scaling on and aspect ratio off, give getSizeInDP(320) by getSizeInDP(50).
     */
    private RelativeLayout.LayoutParams getUpdatedLayoutParams(Context
                                                                       context, Bitmap
                                                                       bitmapImageFromURL, XAdSlotConfiguration
                                                                       xAdSlotConfiguration,
                                                               XAdView
                                                                       adViewContainer) {
        int adHeight = 0;
        int adWidth = 0;
        int desiredHeight = 0;
        int desiredWidth = 0;
        if (adViewContainer.layoutHeight != ViewGroup.LayoutParams.WRAP_CONTENT && adViewContainer.getDefaultHeight() != 0) {
            desiredHeight = adViewContainer.getDefaultHeight();
        } else {
            desiredHeight = XUtility.getSizeInDP(context, 50);
        }

        if (adViewContainer.layoutWidth != ViewGroup.LayoutParams.WRAP_CONTENT && adViewContainer.getDefaultWidth() != 0) {
            desiredWidth = adViewContainer.getDefaultWidth();
        } else {
            desiredWidth = XUtility.getSizeInDP(context, 320);
        }

        adWidth = XUtility.getSizeInDP(context, bitmapImageFromURL.getWidth());
        if (!xAdSlotConfiguration.isScalable()) {
            adHeight = XUtility.getSizeInDP(context, bitmapImageFromURL.getHeight());
        } else {
            // When aspect ratio is kept, the width stays at the bitmap's size and ImageView's
            // default FIT_CENTER scale type fits the image inside the box.
            adHeight = desiredHeight;

            //Scale, won't maintain Aspect Ratio
            if (!xAdSlotConfiguration.isMaintainAspectRatio()) {
                adWidth = desiredWidth;
                setScaleType(ScaleType.FIT_XY);
            }
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        return layoutParams;
    }

    /**
     * In either branch this view becomes MATCH_PARENT in that dimension. The container's own
     * params change only when its recorded layoutWidth or layoutHeight is already MATCH_PARENT.
     * Layout params must exist beforehand, which the full constructor ensures.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adViewContainer.layoutWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            this.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(this.getLayoutParams());
            adViewContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            this.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(this.getLayoutParams());
        }

        if (adViewContainer.layoutHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
            this.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(this.getLayoutParams());
            adViewContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            this.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(this.getLayoutParams());
        }
    }

    /**
     * Any exception thrown while logging or routing the click is caught here, so a tap does not
     * raise an error into the view's event handling.
     */
    @Override
    public void onClick(View v) {

        try {
            XLogUtil.d(TAG, "xAdSlotConfiguration.isOpenInExternalBrowser() :: " + xAdSlotConfiguration.isOpenInExternalBrowser());
            openUrl(clickThroughUrl);
        } catch (Exception e) {
        }
    }

    /**
     * Schemes are compared case-insensitively, so MAILTO and mailto take the same path. If a URL
     * still has no scheme after decoding, getScheme returns null and the resulting exception lands
     * in the catch below, where it is only logged. The same happens when an activity launch throws
     * in the system-app or external-browser routes.
     */
    private void openUrl(String url) {

        try {
            // The URL is decoded only when it has no scheme, so a percent-encoded click-through such
            // as mailto%3A is routed by its real scheme.
            if (Uri.parse(url).getScheme() == null) {
                url = URLDecoder.decode(url, "UTF-8");
            }

            Uri uri = Uri.parse(url);
            if (uri.getScheme().equalsIgnoreCase("mailto")) {

                openEmailClient(url, uri);

            } else if (uri.getScheme().equalsIgnoreCase("sms")) {

                openSMSapp(url, uri);

            } else if (uri.getScheme().equalsIgnoreCase("tel")) {
                openPhoneApp(uri);
            } else if (uri.getScheme().equalsIgnoreCase("market")) {
                openPlaystoreApp(uri);
            } else {

                if (xAdSlotConfiguration.isOpenInExternalBrowser()) {
                    openInExternalBrowser(url, context);
                } else {
                    openInAppBrowser(url, context);
                }
                // Set here even without a listener, unlike the launchers' own assignments. It is
                // skipped if the launcher threw.
                isInBrowserLaunched = true;
            }
        } catch (Exception e) {
            XLogUtil.d("openUrl", "url=" + url + "error=" + e.getMessage());
        }
    }


    private void openPlaystoreApp(Uri uri) {
        XLogUtil.d(TAG, "play store:" + uri);
        String pname = uri.toString();
        int endIndex = pname.indexOf("id");
        XLogUtil.d(TAG, "index:" + endIndex + "3");
        String name = pname.substring(endIndex + 3, pname.length());
        XLogUtil.d(TAG, "market:" + name);

        Intent i = new Intent(Intent.ACTION_VIEW);
        try {
            i.setData(Uri.parse(uri.toString()));
            // NEW_TASK is needed because context may not be an Activity, and starting an activity
            // from a non-Activity context requires it. Every intent in this class sets it.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (android.content.ActivityNotFoundException anfe) {
            i.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + name));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // A listener that returns true from shouldHandleClickToAction takes over the intent, and
        // then neither startActivity nor onLeaveApplication runs here. The tel, sms and email
        // routes follow the same rule.
        if (adClickToActionListener == null || !adClickToActionListener.shouldHandleClickToAction(XConstant.ACTION_TYPE.MARKET, i)) {
            context.startActivity(i);
            if (adClickListener != null) {
                adClickListener.onLeaveApplication(adViewContainer);
                XLogUtil.d(TAG, "onLeaveApplication");
            }
        }
    }

    private void openPhoneApp(final Uri uri) {
        XLogUtil.d(TAG, "tel" + uri.getScheme().toString());
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        XLogUtil.d(TAG, "adClickToActionListener " + adClickToActionListener);

        if (adClickToActionListener == null || !adClickToActionListener.shouldHandleClickToAction(XConstant.ACTION_TYPE.TEL, i)) {
            context.startActivity(i);
            if (adClickListener != null) {
                adClickListener.onLeaveApplication(adViewContainer);
                XLogUtil.d(TAG, "onLeaveApplication");
            }
        }
    }

    private void openSMSapp(String url, Uri uri) {
        XLogUtil.d(TAG, "sms" + uri.getScheme().toString());
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setType("vnd.android-dir/mms-sms");
        // The four characters of the sms: prefix are dropped from the URL string, so sms:12345
        // gives 12345 as the address extra.
        String phoneNumber = url.substring(4);
        i.putExtra("address", phoneNumber);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (adClickToActionListener == null || !adClickToActionListener.shouldHandleClickToAction(XConstant.ACTION_TYPE.SMS, i)) {
            context.startActivity(i);
            if (adClickListener != null) {
                adClickListener.onLeaveApplication(adViewContainer);
                XLogUtil.d(TAG, "onLeaveApplication");
            }
        }
    }

    private void openEmailClient(String url, Uri uri) {

        XLogUtil.d(TAG, "mailto:" + uri.getScheme().toString());

        // Fields are read from the URL passed in, which openUrl decoded only when it had no
        // scheme.
        MailTo mt = MailTo.parse(url);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // EXTRA_EMAIL expects an array, so the single recipient is wrapped. Subject, cc and body
        // are passed as the parsed URL supplies them.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        i.putExtra(Intent.EXTRA_CC, mt.getCc());
        i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (adClickToActionListener == null || !adClickToActionListener.shouldHandleClickToAction(XConstant.ACTION_TYPE.EMAIL, i)) {
            context.startActivity(i);
            if (adClickListener != null) {
                adClickListener.onLeaveApplication(adViewContainer);
                XLogUtil.d(TAG, "onLeaveApplication");
            }
        }
    }

    /**
     * Uses the material-design browser activity when the support ActionBarActivity class loads,
     * and XInAppBrowser otherwise. onBrowserOpen fires before startActivity, so if no activity
     * resolves, the callback has already run and only the error is logged.
     */
    protected void openInAppBrowser(String url, Context context) {
        Class<?> inAppBrowser = XInAppBrowser.class;
        try {
            //ActionBarActivity comes with android.support.v7; when it is present
            //use the material design browser
            Class.forName("android.support.v7.app.ActionBarActivity");
            inAppBrowser = XInAppBrowserMaterialDesign.class;
        } catch (ClassNotFoundException e) {
            XLogUtil.i(TAG, "ActionBarActivity Not found -- Using XInAppBrowser class");
        }

        try {
            Intent inAppBrowserIntent = new Intent(context,
                    inAppBrowser);
            inAppBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The landing page reaches the browser activity under the extra key landingPageUrl.
            inAppBrowserIntent.putExtra("landingPageUrl", url);
            if (adClickListener != null) {
                adClickListener.onBrowserOpen(adViewContainer);
                XLogUtil.d(TAG, "on In-App Browser Open");
                isInBrowserLaunched = true;
            }
            context.startActivity(inAppBrowserIntent);
        } catch (ActivityNotFoundException e) {
            XLogUtil.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Reports onBrowserOpen, starts a VIEW intent for the URL, then reports onLeaveApplication. A
     * launch failure is not caught here: it reaches openUrl's catch after onBrowserOpen has
     * already fired.
     */
    protected void openInExternalBrowser(String url, Context context) {
        Intent inAppBrowserIntent = new Intent(Intent.ACTION_VIEW);
        inAppBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(url);
        inAppBrowserIntent.setData(uri);
        if (adClickListener != null) {
            adClickListener.onBrowserOpen(adViewContainer);
            XLogUtil.d(TAG, "on External Browser Open");
            isInBrowserLaunched = true;
        }
        context.startActivity(inAppBrowserIntent);
        if (adClickListener != null) {
            adClickListener.onLeaveApplication(adViewContainer);
            XLogUtil.d(TAG, "onLeaveApplication");
            isInBrowserLaunched = true;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Coming back to the app makes the window visible again. If a browser was launched from this
     * banner, that is reported as onBrowserClose only once, because the flag is then cleared.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        XLogUtil.d("XBannerImageView", "onWindowVisibilityChanged: " + visibility);
        if (isInBrowserLaunched && visibility == View.VISIBLE) {
            if (adClickListener != null) {
                adClickListener.onBrowserClose(adViewContainer);
                XLogUtil.d("XBannerImageView", "onBrowserClose::::::onWindowVisibilityChanged");
                isInBrowserLaunched = false;
            }
        }
    }
}
