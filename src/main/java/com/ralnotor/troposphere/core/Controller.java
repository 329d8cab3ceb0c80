/*
 * Base class for screen controllers that turn a CacheResponse from the web cache into a view of
 * type T. checkLink validates a response and stores its URL, location and resources, then
 * checkView creates the view on the UI thread while the calling thread waits on a semaphore.
 * Subclasses implement handleJump and can reuse one cached view per URL through
 * useCachedViewForResponse until the response expires. Shared helpers render Mustache templates
 * with config and environment context, build error pages from a configured template, and do
 * conditional PUTs that retry on ETag conflicts. UI work goes through TroposphereActivity.handler,
 * and each blockJump call is paired with a releaseJump call.
 */
package com.ralnotor.troposphere.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.CancellableAsyncRequester;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.apache.http_android.HttpResponse;
import org.jsonmap.JSONObject;

public abstract class Controller<T extends View> implements CancellableAsyncRequester, ActionHandler {
    protected final String TAG;

    protected String baseLocation;
    public NavigationManager manager;

    protected JSONObject resources;

    protected T view;
    /**
     * cancelDownloadingResources sets this to -1.
     */
    protected long asyncToken;

    protected int finishedTasksCount;
    protected int totalTasksCount;
    /**
     * Pending resource downloads; cancelDownloadingResources cancels the unfinished ones and
     * empties the list.
     */
    protected ArrayList<Future<HttpResponse>> resourcesQueue;

    protected final String errorTemplateURL;

    /**
     * Starts with zero permits, so blockJump waits until a posted UI task calls releaseJump; each
     * block needs exactly one release, or a later wait hangs or returns early.
     */
    private final Semaphore sync;

    protected String basePath;
    protected String baseUrl;

    /**
     * A null value makes isResponseValid accept any content type.
     */
    private final String supportedMimeType;
    /**
     * The view kept for reuse while lastUrl still matches and cacheExpires has not passed.
     */
    protected T cachedView;

    /**
     * A null lastUrl forces the next useCachedViewForResponse call to rebuild; cacheExpires is
     * compared with System.currentTimeMillis().
     */
    private String lastUrl;
    private long cacheExpires;

    public Controller(NavigationManager navManager) {
        this(navManager, null);
    }

    public Controller(NavigationManager navManager, String supportedMimeType) {
        this.manager = navManager;
        this.errorTemplateURL = Config.getURL("error_template");
        this.sync = new Semaphore(0);
        this.supportedMimeType = supportedMimeType;
        this.TAG = getClass().getSimpleName();
    }

    /**
     * Must run before the controller is used. It sets basePath, the config key prefix used by
     * getAddress and the template "mod" context (id 3 gives "controllers[3]."), and subscribes to
     * the cache-invalidation notification before the subclass hook runs.
     */
    public final void init(int controllerId) throws Exception {
        this.basePath = "controllers[" + controllerId + "].";
        // The method is looked up by name through reflection, so renaming invalidateViewCaches
        // makes init throw.
        NotificationCenter.addObserver(this, Controller.class.getMethod("invalidateViewCaches"), "app.invalidate_view_caches");
        this.init();
    }

    protected void init() throws Exception {
    }

    public String getAddress(String path) {
        return this.basePath + path;
    }

    public String getBasePath() {
        return this.basePath;
    }

    public void processUrl(String url) {
        manager.handleUrl(url);
    }

    /**
     * A response is an error when its metadata has an "error" key or its status is 400 to 599. So
     * 404 and 503 are errors, while 200, 304 and 0 are not.
     */
    public static boolean isErrorResponse(CacheResponse response) {
        boolean result = true;
        HashMap<String, Object> metadata = response.optMetadata();

        if (metadata != null && metadata.containsKey("error")) {
            result = true;
        }
        else {
            int responseCode = response.getStatusCode();

            if ((responseCode < 400) || (responseCode > 599)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns the cached body, or null when the entry is missing, an error or empty; in that case
     * baseResponse, if given, takes over the failing response's error.
     */
    protected static byte[] requestData(String url, CacheResponse baseResponse) {
        CacheResponse response = WebCache.getInstance().get(url);
        byte[] data;
        if ((response == null) || isErrorResponse(response) ||
            (response.getData() == null) || (response.getData().length == 0)) {

            if (baseResponse != null) {
                baseResponse.updateError(response);
            }

            data = null;
        }
        else {
            data = response.getData();
        }

        return data;
    }

    /**
     * Every rendered template can read these keys: the controller's config section, the whole
     * config, the environment, and two lambdas.
     */
    private void mergeTemplateContext(HashMap<String, Object> dct) {
        dct.put("mod", Config.getJSONObject(this.basePath));
        dct.put("tropo", Config.getAsMap());
        dct.put("env", Environment.getInstance());
        dct.put("roundf", this.roundf);
        dct.put("url_encode", this.urlEncode);
    }

    /**
     * Null or empty values count as false in sections, and missing keys render as "". On a compile
     * or render failure the method logs, shows the generic error through the error handler and
     * returns "".
     */
    public String renderTemplate(String template, HashMap<String, Object> dct) {
        JSONObject context = dct == null ? new JSONObject() : new JSONObject(dct);
        mergeTemplateContext(context);
        try {
            return Mustache.compiler().emptyStringIsFalse(true).defaultValue("").compile(template).execute(context);
        } catch (Exception e) {
            Logger.error("Unable to render", e);
            showInErrorHandler(new CacheResponse(null, null, WebCache.DEFAULT_RESPONSE_ERROR));
            return "";
        } finally {
            context.clear();
        }
    }

    /**
     * Renders its section, parses it as a float and prints it in US format with at most six
     * decimals. For example, "2.50" becomes "2.5" and "1234.5" becomes "1,234.5". A non-numeric
     * body throws, and renderTemplate's catch handles it.
     */
    private Mustache.Lambda roundf = new Mustache.Lambda() {
        private NumberFormat format = NumberFormat.getInstance(Locale.US);

        @Override
        public void execute(Template.Fragment frag, Writer out) throws IOException {
            float value = Float.parseFloat(frag.execute());
            format.setMaximumFractionDigits(6);
            out.write(format.format(value));
        }
    };

    /**
     * URL-encodes the rendered section text with Utils.encode.
     */
    private Mustache.Lambda urlEncode = new Mustache.Lambda() {
        @Override
        public void execute(Template.Fragment frag, Writer out) throws IOException {
            out.write(Utils.encode(frag.execute()));
        }
    };

    /**
     * When the manager has no error handler, the error is dropped without notice.
     */
    protected void showInErrorHandler(CacheResponse response) {
        ErrorHandler handler = manager.getErrorHandler();
        if (handler != null) {
            handler.showError(response);
        }
    }

    /**
     * Read-modify-write with optimistic concurrency. A 404 sends If-None-Match: * so the PUT only
     * creates; a 200 sends the ETag in If-Match so a concurrent change yields 412. On 412 the loop
     * fetches again and asks the callback again, up to put_retry_limit times. Any other GET
     * status, a null GET or a null body from the callback stops without a PUT. static synchronized
     * serializes calls across all controllers. Returns "get" as the last GET status or -1 and
     * "put" as the last PUT status or -1.
     */
    public static synchronized HashMap<String, Integer> resourcePut(String url, ResourceUpdater callback) {
        CacheResponse resp_get = null;
        int resp_put = -1;
        byte[] body;
        String etag;
        int retryLimit = Config.getInt("put_retry_limit");

        for (int i = 0; i < retryLimit; i++) {
            resp_get = WebCache.getInstance().get(url);
            if (resp_get == null) {
                break;
            }
            body = resp_get.getData();

            HashMap<String, String> headers = new HashMap<String, String>();
            if (resp_get.getStatusCode() == 404) {
                headers.put("If-None-Match", "*");
                body = callback.updateResource(null);
            } else if (resp_get.getStatusCode() == 200) {
                etag = resp_get.getHeader("etag");
                if (etag != null) {
                    headers.put("If-Match", etag);
                }
                body = callback.updateResource(body);
            } else {
                break;
            }

            if (body == null) {
                break;
            }

            resp_put = WebCache.put(url, headers, body);

            if (resp_put != 412) {
                break;
            }
        }

        HashMap<String, Integer> ret = new HashMap<String, Integer>();
        if (resp_get != null) {
            ret.put("get", resp_get.getStatusCode());
        }
        else {
            ret.put("get", -1);
        }
        ret.put("put", resp_put);

        return ret;
    }

    public String getErrorString(CacheResponse response) {
        return getErrorString(response, true);
    }

    /**
     * Builds error-page HTML. The title, details and http_status from the response's error
     * metadata override the defaults, and a missing title falls back to a configured string for
     * the status. A back link points at the current entry in modal mode or at the previous entry
     * otherwise, and it is omitted when allowBack is false. Returns "" when the template can't be
     * loaded.
     */
    public String getErrorString(CacheResponse response, boolean allowBack) {
        String url = response.getURL();

        String tryAgainURL;
        String backURL = null;
        String title = null;
        String details = null;
        String text;

        int responseCode = response.getStatusCode();

        JSONObject error = response.getMetadata().optJSONObject("error");
        if (error != null) {
            if (error.has("title") && error.get("title") != null) {
                title = error.optString("title");
            }

            if (error.has("http_status")) {
                responseCode = error.optInt("http_status");
            }

            if (error.has("details") && error.get("details") != null) {
                details = error.optString("details");
            }
        }

        // A non-error response that reaches this point, such as a 200 with no error key, is shown
        // with code 552's title.
        if (!isErrorResponse(response)) {
            responseCode = 552;
        }

        if (title == null) {
            title = getErrorTitle(responseCode);
        }

        if (isTryAgain(responseCode)) {
            tryAgainURL = url;
        } else {
            tryAgainURL = null;
        }

        if (manager.getLayoutManager().isModalMode()) {
            if (!manager.getHistory().isEmpty()) {
                backURL = History.CURRENT_URL;
            }
        }
        else {
            if (manager.getHistory().isBackPossible()) {
                backURL = History.BACK_URL;
            }
        }

        // The template itself is read through the web cache; with a null baseResponse its own
        // failure is only logged below.
        byte[] errorTemplateData = requestData(errorTemplateURL, null);

        if (errorTemplateData == null) {
            Logger.log("Unable to load error template");
            text = "";
        }
        else {
            String errorTemplate = new String(errorTemplateData);
            HashMap<String, Object> ctx = new HashMap<String, Object>();

            ctx.put("title", title);
            if (allowBack) {
                ctx.put("back_url", backURL);
            }
            ctx.put("try_again_url", tryAgainURL);
            ctx.put("details", details);

            text = this.renderTemplate(errorTemplate, ctx);
        }

        return text;
    }

    public String getErrorBaseUrl() {
        return errorTemplateURL;
    }

    /**
     * Only the listed codes have their own config string; any other code, such as 500, uses
     * lang.error.http.other.
     */
    protected static String getErrorTitle(int responseCode) {
        String title;
        switch (responseCode) {
        case 400:
        case 404:
        case 408:
        case 450:
        case 550:
        case 551:
        case 552:
            title = Config.getString("lang.error.http." + responseCode);
            break;

        default:
            title = Config.getString("lang.error.http.other");
            break;
        }

        return title;
    }

    /**
     * 400 and 552 have their own titles but get no try-again link.
     */
    protected static boolean isTryAgain(int responseCode) {
        return ((responseCode == 404) ||
                (responseCode == 408) ||
                (responseCode == 450) ||
                (responseCode == 550) ||
                (responseCode == 551));
    }

    /**
     * Posted at the front of the UI queue; if any argument is null, nothing is loaded.
     */
    protected static void loadData(final String location, final HtmlView htmlView, final String data) {
        if ((location != null) && (htmlView != null) && (data != null)) {
            TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    htmlView.loadDataWithBaseURL(location, data, "text/html", "utf-8", null);
                }
            });
        }
    }

    protected void clearData(HtmlView html) {
        this.clearData(html, false);
    }

    /**
     * With wait set, the caller blocks until the UI thread has cleared the view. Because the
     * release sits in finally, an exception still unblocks the caller. Calling this with wait on
     * the UI thread would block the very thread that must run the task.
     */
    protected void clearData(final HtmlView html, final boolean wait) {
        if (html != null) {
            TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    try {
                        html.showIndicator();
                        html.clearView();
                    }
                    finally {
                        if (wait) {
                            releaseJump();
                        }
                    }
                }
            });

            if (wait) {
                blockJump();
            }
        }
    }

    /**
     * An interrupt is swallowed, and the method returns without holding a permit.
     */
    protected void blockJump() {
        try {
            Thread.yield();
            sync.acquire();
        }
        catch (InterruptedException e) {}
    }

    protected void releaseJump() {
        sync.release();
    }

    public abstract boolean handleJump(CacheResponse response);

    protected boolean useCachedViewForResponse(CacheResponse response)
    {
        return useCachedViewForResponse(response, true);
    }

    /**
     * Returns true when the cached view for this URL is still usable, either not yet expired or
     * expired while offline. In that case it is shown again, as a modal (posted to the UI thread)
     * for MODAL transitions or as the main view, and it becomes view. Otherwise the old cached
     * view is destroyed, the current view is cached when updateCachedView is set, the URL and
     * expiry are recorded, and false tells the caller to build fresh content.
     */
    protected synchronized boolean useCachedViewForResponse(CacheResponse response, boolean updateCachedView)
    {
        boolean result = true;

        String url = response.getURL();

        if (Utils.isLoggingEnabled()) {
            Logger.logf(this.TAG, "cV: %s, urlsEqual: %b, diff: %d",
                        cachedView == null ? "null" : "ok",
                        url.equals(lastUrl),
                        cacheExpires - System.currentTimeMillis());
        }

        // Example: same URL, cacheExpires 1000 ms in the past and no network means the cached view
        // is still reused.
        if ((cachedView == null) || (lastUrl == null) || !lastUrl.equals(url) ||
            ((cacheExpires <= System.currentTimeMillis()) && Utils.isInternetAvailable())) {

            if (cachedView != null) {
                destroyCachedView(cachedView);
                cachedView = null;
            }

            if (updateCachedView) {
                cachedView = view;
            }

            lastUrl = url;
            cacheExpires = response.getExpirationDate();
            result = false;
        }
        else {
            if (Utils.getTransitionType(response) == LayoutManager.TRANSITION_TYPE.MODAL) {
                TroposphereActivity.handler.post(new Runnable() {
                    public void run() {
                        manager.getLayoutManager().setModal(cachedView, Controller.this);
                    }
                });
            }
            else {
                manager.getLayoutManager().setMainView(cachedView);
            }

            view = cachedView;
        }

        return result;
    }

    protected void destroyCachedView(T v) {
    }

    /**
     * Only lastUrl is cleared; the stale cachedView is destroyed on the next
     * useCachedViewForResponse call.
     */
    public void invalidateViewCaches()
    {
        lastUrl = null;
    }

    /**
     * An error or wrong-type response returns false and leaves state unchanged. Otherwise the
     * response fields are stored and the view is made to exist.
     */
    public boolean checkLink(CacheResponse response) {
        boolean result;

        if (!isResponseValid(response)) {
            result = false;
        }
        else {
            checkView();
            result = true;
        }

        return result;
    }

    /**
     * On success it overwrites baseUrl, baseLocation and resources from the response, as a side
     * effect of validation.
     */
    public boolean isResponseValid(CacheResponse response)
    {
        boolean result = false;

        if (!isErrorResponse(response)) {
            if ((supportedMimeType == null) ||
                response.getContentType().equals(supportedMimeType)) {

                baseUrl = response.getURL();
                baseLocation = response.getLocation();
                resources = response.getResources();
                result = true;
            }
        }

        return result;
    }

    protected void checkView() {
        checkView(false);
    }

    /**
     * Does nothing when a view exists. Otherwise it creates the view on the UI thread, optionally
     * stores it as cachedView, and blocks the caller until the task finishes. The same UI-thread
     * rule as clearData applies.
     */
    protected void checkView(final boolean cache) {
        if (view == null) {
            TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    try {
                        createView();
                        if (cache) {
                            cachedView = view;
                        }
                    } finally {
                        releaseJump();
                    }
                }
            });

            blockJump();
        }
    }

    protected void createView() {
    }

    public boolean isVisible() {
        return (view != null) && (view.getParent() != null);
    }

    /**
     * Clears lastUrl so a later response can't reuse a cached view, then destroys and drops the
     * current view.
     */
    public void destroyResources() {
    	lastUrl = null;

        if (view != null) {
        	destroyView(view);
        }
        view = null;

        if (resources != null) {
        	resources = null;
        }
    }

    /**
     * Destroys the view right away when already on the UI thread, otherwise posts the work there.
     */
    protected void destroyView(final View v) {
    	if (v != null) {
    		if (Utils.isUiThread()) {
    			destroyViewInUiThread(v);
    		} else {
    	    	TroposphereActivity.handler.post(new Runnable() {
    	    		public void run() {
    	    			destroyViewInUiThread(v);
    	    		}
    	    	});
    		}
    	}
    }

    /**
     * An HtmlView still attached to a window is flagged to be destroyed on detach instead of
     * destroyed in place. Other ViewGroups are emptied from the last child to the first, so
     * removing index i never shifts the lower indices still to visit, and each child is destroyed
     * recursively. AdapterViews are skipped, since removing their children directly throws
     * UnsupportedOperationException.
     */
    private void destroyViewInUiThread(View v) {
        if (v instanceof HtmlView) {
            HtmlView webView = (HtmlView) v;
            if (webView.isAttachedToWindowPreKitKat()) {
                webView.setDestroyOnDetachFromWindow(true);
            }
            else {
                webView.destroy();
            }
        } else if ((v instanceof ViewGroup) && !(v instanceof AdapterView)) {
    		ViewGroup group = (ViewGroup) v;

    		int childCount = group.getChildCount();

    		for (int i = childCount - 1; i >= 0; i--) {
    			View child = group.getChildAt(i);
    			group.removeViewAt(i);
    			destroyView(child);
    		}
        }
    }

    @Override
    public void cancelDownloadingResources() {
        if (resourcesQueue != null) {
            asyncToken = -1;

            boolean cancelled = false;
            for (Future<HttpResponse> request : resourcesQueue) {
                if ((request != null) && !request.isDone()) {
                    cancelled = true;
                    request.cancel(true);
                }
            }
            resourcesQueue.clear();

            // A download was cut short while the cached view was showing, so that cache entry is
            // invalidated and rebuilt next time.
            if (cancelled && (view == cachedView)) {
                this.invalidateViewCaches();
            }
        }
    }

    /**
     * By default no action is handled.
     */
    @Override
    public boolean handleAction(String action, JSONObject params) {
        return false;
    }
}
