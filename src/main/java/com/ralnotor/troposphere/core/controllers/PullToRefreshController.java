/*
 * Base for controllers whose content is refreshed by a swipe gesture. onRefresh resets the async
 * request bookkeeping, re-queues the main URL and then either shows a delayed no-internet message
 * or calls the subclass's getResources. While refreshing, outgoing requests carry If-None-Match
 * with the etag stored from earlier downloads, plus a Cache-Control header. checkLink ends the
 * refresh state, and completeRefresh keeps the spinner visible for at least minRefreshTime.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

public abstract class PullToRefreshController<T extends View> extends AsynchronousController<T> {

    /**
     * Filled from the etag header of every downloaded response, keyed by URL, and read when
     * building refresh requests.
     */
    protected final HashMap<String, String> urlToEtag = new HashMap<String, String>();
    protected String pathPrefix = "subviews.";
    /**
     * When set, it is re-requested under the name "main" at the start of each refresh.
     */
    protected String mainUrl;
    /**
     * Milliseconds the spinner must stay visible, measured from refreshStartTime.
     */
    protected int minRefreshTime;
    protected String noInternetText;

    protected long refreshStartTime;

    protected boolean refreshing;


    public PullToRefreshController(NavigationManager navManager, String supportedMimeType) {
        super(navManager, supportedMimeType);
    }

    public synchronized void onRefresh(SwipeRefreshLayout view) {
        onRefresh(view, false);
    }

    /**
     * Clearing the response map, names, states and token starts a fresh request round, so earlier
     * results cannot leak into this one.
     */
    public synchronized void onRefresh(SwipeRefreshLayout view, boolean force) {
        this.refreshStartTime = System.currentTimeMillis();
        view.setRefreshing(true);
        this.responseMap = null;
        this.urlToFriendlyNames = null;
        this.asyncStates = null;
        this.asyncToken = -1;
        if (mainUrl != null) {
            addAsynchronousRequest(this.mainUrl, "main", null);
        }
        // Offline without force skips downloading, and refreshing stays false; force attempts the
        // download anyway.
        if (!Utils.isInternetAvailable() && !force) {
            (new NoInternetTask()).execute(view);
        } else {
            refreshing = true;
            getResources();
        }
    }

    public void completeRefresh(final SwipeRefreshLayout view) {
        // For example, with minRefreshTime 1000 and a refresh that took 300 ms, the spinner stops
        // after 700 ms more.
        long diff = System.currentTimeMillis() - refreshStartTime;

        if (diff < minRefreshTime) {
            TroposphereActivity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setRefreshing(false);
                }
            }, minRefreshTime - diff);
        } else {
            view.setRefreshing(false);
        }
    }

    public void embededPullToRefreshView(SwipeRefreshLayout layout) {
        String ringColor = Config.opt(getAddress("android_ring_color"), null);

        if (ringColor != null) {
            layout.setColorSchemeColors(Utils.string2color(ringColor));
        }
    }

    /**
     * Subclass hook, called from onRefresh only on the download path.
     */
    abstract void getResources();

    @Override
    protected synchronized void resourceDownloaded(CacheResponse response) {
        urlToEtag.put(response.getURL(), response.getHeader("etag"));
        super.resourceDownloaded(response);
    }

    @Override
    protected AsyncRequest createAsynRequest(String url, WebCache.AsyncRequestListener listener) {
        AsyncRequest asyncRequest = super.createAsynRequest(url, listener);

        // Conditional headers are added only during a refresh, never on the initial load.
        if (refreshing) {
            String etag = this.urlToEtag.get(url);

            if (etag != null) {
                asyncRequest.addRequestHeader("If-None-Match", etag);
            }
            asyncRequest.addRequestHeader("Cache-Control", "max-age=30");
        }

        return asyncRequest;
    }

    @Override
    public boolean checkLink(CacheResponse response) {
        if (super.checkLink(response)) {
            // A refresh ends when the base class accepts the response.
            refreshing = false;

            return true;
        }
        return false;
    }

    /**
     * Sleeps 5 s off the UI thread, then stops the spinner and shows noInternetText in the HUD; an
     * interrupt just ends the sleep early.
     */
    protected class NoInternetTask extends AsyncTask<SwipeRefreshLayout, Void, SwipeRefreshLayout> {
        @Override
        protected SwipeRefreshLayout doInBackground(SwipeRefreshLayout... params) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(SwipeRefreshLayout result) {
            ((SwipeRefreshLayout) result).setRefreshing(false);
            manager.getLayoutManager().showHudMessage(null, noInternetText);
        }

    }
}
