/*
 * Connects the app's navigation and notification system to an ad SDK, showing docked banner ads
 * and an occasional full-screen prestitial. init reads settings from Config, publishes the domain
 * and page prefix to Environment, subscribes to notifications and registers this object as the
 * manager's ad handler. Each page jump may trigger the prestitial, then reads the response's
 * "meta.ad" block into the shared data field and schedules a banner container for it. Containers
 * call back into getAdView, which builds the view and stores its page name, position and query via
 * setParams, and startLoad, which hands those stored values to the SDK.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.appnexus.oas.mobilesdk.IAdClickListener;
import com.appnexus.oas.mobilesdk.IInterstitialAd;
import com.appnexus.oas.mobilesdk.IReceiveAd;
import com.appnexus.oas.mobilesdk.XAdView;
import com.appnexus.oas.mobilesdk.XInterstitialAdDialog;
import com.appnexus.oas.mobilesdk.configuration.XAdSlotConfiguration;
import com.appnexus.oas.mobilesdk.errorhandler.XAdException;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;

import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class XAXISAdsController extends Controller implements
        AdHandler<AdViewWrapper<XAdView>> {
    private static final String TAG = "xaxis_c";
    private String domainName;
    private String page_name_prefix;
    private boolean modalMode;
    private JSONObject data;
    private JSONObject prestitial;
    /**
     * Starts true so the first handled jump shows the prestitial; showPrestitialAd clears it, so
     * jumps trigger at most one prestitial.
     */
    private boolean prestitialJump = true;
    /**
     * Holds the prestitial dialog while it is open so a second one is not stacked over it; reset
     * to null when the dialog closes.
     */
    XInterstitialAdDialog interstitialDialog;
    private int prestitialAdDelay;

    public XAXISAdsController(NavigationManager navManager) {
        super(navManager);
    }

    @Override
    public void init() throws Exception {
        prestitial = Config.getJSONObject(
                getAddress("prestitial"));
        domainName = Config.getString(getAddress("domain_name"));
        page_name_prefix = Config.getString(getAddress("page_name_prefix"));
        // With no prestitial settings the jump-time prestitial is turned off and the delay stays
        // 0.
        if (prestitial == null || prestitial.isEmpty()) {
            prestitialJump = false;
        } else {
            // The setting is in seconds and is stored in milliseconds, e.g. 5 becomes 5000.
            prestitialAdDelay = prestitial.optInt(
                    "first_launch_prestitial_delay", 0) * 1000;
        }

        JSONObject xaxis = new JSONObject(
            "domain_name", domainName,
            "page_name_prefix", page_name_prefix
        );
        Environment.getInstance().put("xaxis", xaxis);

        // These strings match public method names on this class, so renaming one of those methods
        // must be mirrored here.
        NotificationCenter.addObserver(this, "app.launch_from_background",
                "showPrestitialAfterReturn");
        NotificationCenter.addObserver(this, "google_ads.load", "load");
        NotificationCenter.addObserver(this, "google_ads.hide", "hide");
        Utils.refreshCountryCode();
        manager.setAdHandler(this);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        // Runs before the error and content checks, so even a failed jump can show the first
        // prestitial.
        if (prestitialJump) {
            showPrestitialAd();
        }
        if (isErrorResponse(response)) {
            return false;
        }
        // Only JSON responses carry a resource map; anything else leaves no ad to show.
        HashMap<String, Object> resources = response.getContentType().contains("json") ? response.getResources() : null;
        if (resources == null) {
            return false;
        }

        // data is overwritten on every JSON jump, so a page without "meta.ad" clears it and a
        // later load() with no extras does nothing.
        modalMode = false;
        data = (JSONObject) Utils.getFromMap("meta.ad", resources);
        Logger.logf(TAG, "xaxis data: %s", data);
        if (data != null) {
            modalMode = Utils.getFromMap("transition.type", response.state) == LayoutManager.TRANSITION_TYPE.MODAL;
            loadAd(data);
        }

        // Returns false on every path, after any ad work is scheduled.
        return false;
    }

    /**
     * Without extras the current page's settings are reloaded; with extras they are merged into a
     * deep copy so this.data itself stays unchanged.
     */
    public void load(NotificationCenter.AppMessage message) {
        if (null == message.extra) {
            loadAd(data);
        } else {
            JSONObject data = Utils.deepCopy(this.data);
            Utils.merge(data, message.extra);
            loadAd(data);
        }
    }

    /**
     * Clears every dockable view from the layout, not only the ones this controller added.
     */
    public void hide() {
        manager.getLayoutManager().clearDockableViews();
    }

    private void loadAd(JSONObject data) {
        LayoutManager.DOCKABLE_POSITION position;
        // Settings without a "position" produce no banner.
        if (data == null || data.getString("position") == null) {
            return;
        }

        // Any value other than "top", including a missing match such as "Top", docks the banner at
        // the bottom.
        position = data.getString("position").equals("top") ?
                LayoutManager.DOCKABLE_POSITION.TOP : LayoutManager.DOCKABLE_POSITION.BOTTOM;

        // The 800 ms delay runs on the activity handler; modalMode is read when the task runs, not
        // when it is posted.
        TroposphereActivity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdContainer adContainer = null;
                // An existing container is reused only for the jump's own data object; merged
                // copies from load() are never the same object, so they always get a new
                // container.
                if (data == XAXISAdsController.this.data) {
                    adContainer = (AdContainer) manager.getLayoutManager().getDockableView(position, modalMode);
                }
                if (adContainer == null) {
                    adContainer = new AdContainer(TroposphereActivity.getActivity(), XAXISAdsController.this, data);
                    manager.getLayoutManager().setDockableView(adContainer, position, modalMode);
                } else {
                    adContainer.requestAd();
                }
                // refresh_time must be stored as an Integer, since the value is cast directly.
                Integer refreshTime = (Integer) data.get("refresh_time");
                if (refreshTime != null) {
                    adContainer.setRefreshInterval(refreshTime);
                }
            }
        }, 800L);
    }

    /**
     * After a browser opened from the prestitial, the next return from background is skipped once
     * and the flag is set back to allowed.
     */
    public void showPrestitialAfterReturn() {
        if (prestitial == null) {
            return;
        }
        Utils.refreshCountryCode();
        if (TroposphereActivity.getActivity().isPrestitialAllowed()) {
            showPrestitialAd();
        } else {
            TroposphereActivity.getActivity().setPrestitialAllowed(true);
        }
    }

    private void showPrestitialAd() {
        // Cleared before any check, so a prestitial skipped for Wi-Fi, login or delay is not
        // retried on later jumps.
        prestitialJump = false;
        // Wi-Fi is required unless the setting explicitly says false.
        boolean requireWifi = prestitial.optBoolean("require_wifi", true);
        if (requireWifi && !Utils.isWiFiConnected()) {
            return;
        }
        Environment env = Environment.getInstance();
        // When login is required, only logged-in users see the prestitial.
        if (env.optBoolean("login_required", false)) {
            if (!env.optBoolean("is_logged_in", false)) {
                return;
            }
        }

        // A missing first_run counts as 0, which passes the delay check; with first_run T and a
        // 5000 ms delay the ad shows only from T+5000 on.
        long firstRun = env.optLong("first_run", 0);
        long now = System.currentTimeMillis();
        if (now < firstRun + prestitialAdDelay) {
            return;
        }

        // Modal mode and an already open dialog are checked again after the 750 ms delay, since
        // either can change while the task waits.
        TroposphereActivity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (manager.getLayoutManager().isModalMode() ||
                        (interstitialDialog != null && interstitialDialog.isShowing())) {
                    return;
                }
                // Prestitial settings may override the domain; otherwise the banner domain is
                // used, with "x01" as the default position below.
                String domain_name = prestitial.optString("domain_name", XAXISAdsController.this.domainName);
                String page_name = prestitial.getString("page_name");
                String position = prestitial.optString("position", "x01");
                String query = getQuery(prestitial.optString("query"));
                interstitialDialog = new XInterstitialAdDialog(TroposphereActivity.getActivity(),
                        domain_name, page_name, position,
                        query, null);
                XAdSlotConfiguration configuration = interstitialDialog.getAdSlotConfiguration();
                configuration.setOpenInExternalBrowser(true);
                interstitialDialog.setAdListener(new IReceiveAd() {
                    @Override
                    public boolean xAdShouldDisplay(final View adView, WebView webView, String s) {
                        adView.setBackgroundColor(Color.BLACK);
                        return true;
                    }

                    @Override
                    public void xAdFailed(View adView, XAdException e) {

                    }

                    @Override
                    public void xAdLoaded(View adView) {
                    }
                });
                // The close and click listeners are attached only after show() is called.
                interstitialDialog.show();

                interstitialDialog.setInterstitialAdListener(new IInterstitialAd() {
                    @Override
                    public void onInterstitialAdClose() {
                        // Clearing the field lets the next prestitial pass the open-dialog check.
                        interstitialDialog = null;
                    }
                });

                interstitialDialog.setAdClickListener(new IAdClickListener() {
                    @Override
                    public void onBrowserOpen(XAdView xAdView) {
                        // Opening the browser or leaving the app closes the banner and suppresses
                        // the prestitial on the next return from background.
                        TroposphereActivity.getActivity().setPrestitialAllowed(false);
                        interstitialDialog.onBannerClosed();
                    }

                    @Override
                    public void onBrowserClose(XAdView xAdView) {

                    }

                    @Override
                    public void onLeaveApplication(XAdView xAdView) {
                        TroposphereActivity.getActivity().setPrestitialAllowed(false);
                        interstitialDialog.onBannerClosed();
                    }
                });
            }
        }, 750);
    }

    /**
     * Returns null when data is null, "page_name_suffix" is absent, or no size fits; the view
     * starts invisible and becomes visible on a successful load.
     */
    @Override
    public AdViewWrapper<XAdView> getAdView(JSONObject data,
            final AdLoadListener listener, int minWidth) {
        if (data == null) {
            return null;
        }

        String page_name_suffix = data.optString("page_name_suffix", null);
        if (page_name_suffix == null) {
            return null;
        }

        AdViewSize adSize = null;

        // Converts the available width from pixels to dp so it compares with the dp sizes in the
        // settings.
        minWidth = Utils.px2dpx(minWidth);
        // An explicit "size" object takes priority over the "sizes" list.
        adSize = (AdViewSize) data.get("size");

        if (adSize == null) {
            JSONArray sizes = data.optJSONArray("sizes");
            if (sizes == null || sizes.isEmpty()) {
                return null;
            }
            // Picks the widest "WxH" entry no wider than minWidth, and the tallest among equal
            // widths; with minWidth 360 and ["320x50","728x90","320x100"], 728 is skipped, 320x50
            // is taken, then 320x100 replaces it.
            int index, count = sizes.size();
            for (index = 0; index < count; index++) {
                String[] size = sizes.getString(index).split("x");
                int width = Integer.parseInt(size[0]);
                if (width > minWidth) {
                    continue;
                }
                int height = Integer.parseInt(size[1]);
                if (null == adSize || width > adSize.width || adSize.width == width && adSize.height < height) {
                    adSize = new AdViewSize(width, height);
                }
            }
        }

        if (null == adSize) {
            return null;
        }
        XAdView xaxisView = new XAdView(TroposphereActivity.getActivity(),
                new Listener(listener));
        XAdSlotConfiguration configuration = xaxisView.getAdSlotConfiguration();
        configuration.setMaintainAspectRatio(true);
        configuration.setScalable(true);
        configuration.setOpenInExternalBrowser(true);
        // Layout size is the chosen dp size converted back to pixels.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                Utils.dp2px(adSize.width), Utils.dp2px(adSize.height));
        xaxisView.setLayoutParams(layoutParams);
        xaxisView.setVisibility(View.INVISIBLE);

        if (listener != null) {
            xaxisView.setAdListener(new Listener(listener));
        }

        AdViewWrapper<XAdView> adView = new AdViewWrapper<XAdView>(xaxisView);
        // Stores the page name, position and query that startLoad later passes to the SDK.
        setParams(adView, data);
        return adView;
    }

    /**
     * Appends device type, orientation and optional campaign codes, e.g. "a=1" becomes
     * "a=1&screen=<type>&screen_orientation=<orientation>", plus "&cpn=<codes>" when Environment
     * has them.
     */
    private String getQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            query = "screen=" + Utils.getDeviceType();
        } else {
            query += "&screen=" + Utils.getDeviceType();
        }
        query += "&screen_orientation=" + Environment.getInstance().getString("orientation");
        Object campaign = Utils.getFromMap("campaign.codes_from_past_year", Environment.getInstance());
        if (campaign != null) {
            query += "&cpn=" + campaign;
        }
        return query;
    }

    @Override
    public void startLoad(AdViewWrapper<XAdView> adView) {
        XAdView xaxisView = adView.getAdView();
        Object[] params = adView.getParams();
        // params holds page name, position and query in the order setParams stored them.
        Logger.logf(TAG, "%s -> %s, %s, %s, %s", adView, this.domainName, params[0], params[1].toString(), params[2]);
        xaxisView.loadAd(this.domainName,
                (String) params[0],
                params[1].toString(),
                (String) params[2],
                null);
    }

    private void setParams(AdViewWrapper<XAdView> adView, JSONObject data) {
        // Page name is the configured prefix followed by the suffix, e.g. "home_" and "top" give
        // "home_top".
        String pageName = String.format("%s%s", page_name_prefix,
                data.getString("page_name_suffix"));
        String query = getQuery(data.optString("query"));
        // "xposition" is the SDK slot position, separate from "position", which picks the dock
        // edge in loadAd.
        String position = data.optString("xposition", "x01");
        adView.setParams(pageName, position, query);
    }

    /**
     * Recomputes the stored parameters from the new data and loads again; the listener argument is
     * not used here.
     */
    @Override
    public void refreshAd(AdViewWrapper<XAdView> adView, JSONObject data, AdLoadListener listener) {
        setParams(adView, data);
        startLoad(adView);
    }

    @Override
    public void destroyAdView(AdViewWrapper<XAdView> adView) {
        adView.getAdView().destroy();
    }

    @Override
    public AdViewSize getBigAdSize() {
        // Landscape gets a 300x50 size; every other orientation gets 728x90.
        if (TroposphereActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return new AdViewSize(300, 50);
        }

        return new AdViewSize(728, 90);
    }

    /**
     * Forwards SDK load results to an optional AdLoadListener, so a null listener is allowed.
     */
    private class Listener implements IReceiveAd {
        private AdLoadListener adLoadListener;

        public Listener(AdLoadListener adLoadListener) {
            this.adLoadListener = adLoadListener;
        }

        @Override
        public boolean xAdShouldDisplay(View adView, WebView webView, String s) {
            return true;
        }

        @Override
        public void xAdFailed(View adView, XAdException e) {
            Logger.logf(TAG, "load fail " + e);
            if (adLoadListener != null) {
                adLoadListener.onAdLoadFail();
            }
        }

        @Override
        public void xAdLoaded(View adView) {
            // Reveals the view that getAdView created invisible.
            adView.setVisibility(View.VISIBLE);
            Logger.logf(TAG, "load success");
            if (adLoadListener != null) {
                adLoadListener.onAdLoadSuccess();
            }
        }
    }
}
