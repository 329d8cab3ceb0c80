/*
 * Supplies the navigation manager with a clickable banner image that opens the configured target
 * URL. The banner is offered only once the app has been launched more than delay_by_app_launches
 * times and a subscription object exists that is not active. getAdView creates or reuses a hidden
 * ImageButton and queues the image download. resourcesDownloaded then sets the drawable and shows
 * the button on the UI thread. Cancelling downloads drops the button reference, so the next
 * request builds a fresh one.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class BannerAdController extends AsynchronousController implements AdHandler<AdViewWrapper<ImageButton>> {

    private Object resList;
    private String targetUrl;
    private int delay;

    private ImageButton adView;

    public BannerAdController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        this.resList = Config.opt(getAddress("banner_img"));
        this.targetUrl = Config.getURL(getAddress("target_url"));
        // A default of 0 turns off the launch-count check below.
        this.delay = Config.opt(getAddress("delay_by_app_launches"), 0);
        manager.setAdHandler(this);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        return false;
    }

    @Override
    public void refreshAd(AdViewWrapper<ImageButton> stub, JSONObject place, AdLoadListener listener) {
    }

    @Override
    public void destroyAdView(AdViewWrapper<ImageButton> stub) {
    }

    @Override
    public void requestFailed(CacheResponse response) {
    }

    @Override
    public AdViewWrapper<ImageButton> getAdView(JSONObject adPlace, AdLoadListener listener, int width) {
        // Calls the superclass directly so pending downloads stop but adView is kept, unlike this
        // class's own override.
        super.cancelDownloadingResources();

        if (delay > 0) {
            int n = Environment.getInstance().optInt("num_app_launches");
            // With delay 3, launches 1 to 3 return no banner and launch 4 onwards may show it.
            if (n <= delay) {
                return null;
            }
        }
        final JSONObject sub = Environment.getInstance().optJSONObject("subscription");
        // the banner is shown only without an active subscription
        if (sub != null && !sub.optBoolean("is_active"))
        {
            // Without an image URL no ad view is returned.
            final String url = Utils.getAlternativeResourceUrl(resList);
            if (url != null) {
                if (adView == null) {
                    adView = new ImageButton(TroposphereActivity.getActivity());
                    Utils.setBackground(adView, null);
                    adView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            manager.handleUrl(targetUrl);
                        }
                    });
                } else {
                    // reuse the view, detaching it from its previous parent
                    ViewGroup parent = (ViewGroup) adView.getParent();
                    if (parent != null) {
                        parent.removeView(adView);
                    }
                }
                adView.setVisibility(View.GONE);
                // the download starts once the view is there, so that resourcesDownloaded finds it
                addAsynchronousRequest(url, "banner_img", null);
                downloadAdditionalResources();
                Logger.log("got view", "banner");
                return new AdViewWrapper<ImageButton>(adView);
            }
        }
        return null;
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        final Drawable d = getDrawable("banner_img");
        // The field is copied into a local so the posted Runnable updates the view present now,
        // even if cancelDownloadingResources clears the field meanwhile.
        final ImageButton b = adView;
        if (d != null && b != null) {
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    b.setImageDrawable(d);
                    b.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public AdViewSize getBigAdSize() {
        // The large ad size is a fixed 728 by 90, whatever the width passed to getAdView.
        return new AdViewSize(728, 90);
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        adView = null;
    }

    @Override
    public void startLoad(AdViewWrapper<ImageButton> wrapper) {
    }


}
