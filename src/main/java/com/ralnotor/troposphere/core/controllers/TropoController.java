/*
 * Shows "application/x-tropo+json" pages, or pages of a given MIME type, in a TropoView built from
 * the response resources, with optional per-page view caching and swipe-to-refresh. handleJump
 * either reuses the cached view and restores its history state, or builds a new view through the
 * base checkView and starts queued downloads. Each finished or failed download is routed to the
 * view parts registered under its URL's friendly names. resourcesDownloaded then wires the refresh
 * listener on the UI. onRefresh refetches one column's template and data and re-renders its
 * HtmlView.
 */
package com.ralnotor.troposphere.core.controllers;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.TropoView;

import java.util.ArrayList;

import org.jsonmap.JSONObject;

public class TropoController extends PullToRefreshController<TropoView> implements SwipeRefreshLayout.OnRefreshListener{

    public TropoController(NavigationManager navManager) {
        super(navManager, "application/x-tropo+json");
        // Both constructors clear pathPrefix.
        this.pathPrefix = "";
    }

    public TropoController(NavigationManager navManager, String mimeType) {
        super(navManager, mimeType);
        this.pathPrefix = "";
    }

    @Override
    protected void createView() {

        this.view = new TropoView(TroposphereActivity.getActivity(), this);
        // The ad metadata from meta.ad is given to the view before parsing.
        JSONObject adMetadata = (JSONObject)Utils.getFromMap("meta.ad", this.resources);
        this.view.setAdMetadata(adMetadata);

        // A parse failure is logged and the view is still shown.
        try {
            this.view.parse(resources, this.baseLocation);
        } catch (Exception e) {
            Logger.error("TropoView problem", e);
        }
        showView();
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // Responses carrying a different async token belong to an earlier request set and are
        // ignored.
        if (response.getAsyncToken() != asyncToken) {
            return;
        }
        // A failure counts as a finished task, so resourcesDownloaded still runs once the count
        // reaches the total.
        finishedTasksCount++;
        ArrayList<String> friendlyNames = urlToFriendlyNames.get(response.getURL());
        // The friendly names are looked up by the original URL before it is replaced, and setError
        // then sees the page's base URL.
        response.setURL(this.baseUrl);
        if (friendlyNames != null) {
            for(String friendlyName: friendlyNames) {
                this.view.setError(friendlyName, response);
            }
        }
        if (finishedTasksCount == totalTasksCount) {
            resourcesDownloaded();
        }
    }

    public boolean handleJump(CacheResponse response) {
        boolean handled = checkLink(response);
        if (handled) {
            handled = false;
            boolean viewCaching = this.resources.optBoolean("enable_view_caching");
            // With caching enabled and a usable cached view, only the history state is restored.
            if (viewCaching && useCachedViewForResponse(response, false)) {
                view.setHistoryState(response.state);
                handled = true;
            }
            else
            {
                // Clearing view makes checkView build a new one. When caching is on, the new view
                // becomes the cached one.
                view = null;
                super.checkView(viewCaching);
                if (viewCaching)
                    cachedView = view;
                view.setHistoryState(response.state);
                // Downloads start only when requests were queued.
                if (this.asyncStates != null)
                    downloadAdditionalResources();
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void destroyCachedView(TropoView v) {
        // A cached view being destroyed unregisters with true, while leaving a page uses false.
        v.unregisterEvents(true);
        super.destroyView(v);
    }

    protected void showView() {
        manager.getLayoutManager().setMainView(this.view);
    }

    /**
     * Left empty. Views are created through checkView(boolean) in handleJump.
     */
    protected void checkView() {
    }

    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);

        // One URL can feed several named parts of the view, and each of them is rendered.
        ArrayList<String> friendlyNames = urlToFriendlyNames.get(response.getURL());

        if (friendlyNames != null) {
            for(String friendlyName: friendlyNames) {
                this.view.render(friendlyName);
            }
        }
    }

    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        callUi();
    }

    @Override
    protected void onUi(Object... params){
        // The refresh listener is wired only when the view has a SwipeRefreshLayout.
        if (view != null && view.getSwipeRefreshLayout()!=null){
            embededPullToRefreshView(view.getSwipeRefreshLayout());
            view.getSwipeRefreshLayout().setOnRefreshListener(this);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner starts at once. With a connection the column is refetched, and without one
        // NoInternetTask runs instead.
        refreshStartTime = System.currentTimeMillis();
        view.getSwipeRefreshLayout().setRefreshing(true);
        if(Utils.isInternetAvailable()) {
            refreshing = true;
            new PullToRefreshHtmlViewTask(view.getSwipeRefreshLayout()).refresh();
        }else{
            new NoInternetTask().execute(view.getSwipeRefreshLayout());
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();

        if (view != null) {
            view.unregisterEvents(false);
            view.saveState();
            final View v = view;
            // The cached view is kept for reuse. Any other view is destroyed on the handler 1000
            // ms later, and its resources are dropped.
            if (view != cachedView)
            {
                TroposphereActivity.handler.postDelayed(new Runnable() {
                    public void run() {
                        destroyView(v);
                    }
                }, 1000);
                resources = null;
            }
            view = null;
        }
    }

    @Override
    public boolean handleAction(String action, JSONObject params) {
        boolean handled = false;
        // Only "invalidate_cache" is handled. Any other action returns false.
        switch (action) {
            case "invalidate_cache":
                invalidateViewCaches();
                handled = true;
                break;
        }
        return handled;
    }

    // Views are built by this controller, so the base class resource handling is bypassed
    @Override
    void getResources() {}

    /**
     * Refreshes one column, taken from the TropoCol stored as the SwipeRefreshLayout's tag.
     */
    private class PullToRefreshHtmlViewTask {
        private SwipeRefreshLayout pullToRefreshView;
        private boolean isDataFresh;
        private TropoView.TropoCol col;
        private String template;
        private JSONObject data;
        WebCache.AsyncRequestListener listener = new WebCache.AsyncRequestListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void requestFinished(CacheResponse response) {
                // Each response also goes through the controller's normal resourceDownloaded path.
                TropoController.this.resourceDownloaded(response);
                if (response.getURL().equals(col.dataUrl)){
                    data = response.getResources();
                }
                if (response.getURL().equals(col.htmlUrl)){
                    template = response.getStringValue();
                }
                // Becomes true once any response has status 200 and stays true. For example, a 200
                // template with a non-200 data response still counts as fresh.
                isDataFresh |= response.getStatusCode() == 200 ? true : false;

                // Waits until both parts have arrived. It re-renders only when something was
                // fresh. Otherwise it stops the spinner on the handler thread.
                if (template != null && data != null) {
                    if (isDataFresh) {
                        String result = TropoController.this.renderTemplate(template, data);
                        col.getHtmlView().loadDataWithBaseUrl(baseUrl, result);
                    }

                    TroposphereActivity.handler.post(new Runnable() {
                        public void run() {
                            if(!isDataFresh) pullToRefreshView.setRefreshing(false);
                        }
                    });
                }
            }
            @Override public void requestCancelled() { }
            // Failures use the controller's requestFailed, which applies the async token check.
            @Override public void requestFailed(CacheResponse response) { TropoController.this.requestFailed(response); }
        };

        public PullToRefreshHtmlViewTask(SwipeRefreshLayout view) {
            this.pullToRefreshView = view;
            this.col = (TropoView.TropoCol) pullToRefreshView.getTag();
        }

        public void refresh(){
            // Both requests go out together. The listener handles them in whichever order they
            // finish.
            WebCache.getInstance().get(createAsynRequest(col.htmlUrl, listener));
            WebCache.getInstance().get(createAsynRequest(col.dataUrl, listener));
        }
    }
}
