/*
 * Runs an in-app store screen: on a jump it downloads an HTML template, optionally a navbar
 * template, the product list web service and, for a logged-in user, account data. When all
 * downloads finish, getProductDetails filters products by owned activities and by the activity or
 * product named in the URL fragment, builds SKUs and hands them to the store through setSkus. The
 * store answers through the StoreListener callbacks, which enrich and render the products or an
 * error context through the template. A purchase is posted as an order on an OrderTask and is then
 * consumed or recorded as a known subscription before the screen navigates away. Shared state
 * includes errorCtx, the activityId/productId filters, asyncOperationInProgress and a static error
 * history.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.iab.Store;
import com.ralnotor.troposphere.utils.iab.StoreFactory;
import com.ralnotor.troposphere.utils.iab.StoreListener;
import com.ralnotor.troposphere.views.BasicHtmlLayout;
import com.ralnotor.troposphere.views.HtmlView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class MyCmeStoreController extends AsynchronousController<BasicHtmlLayout> implements StoreListener {
    /**
     * SharedPreferences file read through prefs(). It holds the known subscription transaction ids
     * and the running purchase count.
     */
    private static final String MYCME_STORE_PREFS = "mycme_store";
    private static final String KNOWN_SUBSCRIPTIONS = "known_subscriptions";
    private static final String PURCHASE_COUNT = "purchase_count";
    /**
     * Order result codes that count as success: onPostExecute treats -7, an order that already
     * exists, exactly like 0.
     */
    private static final int HM_ORDER_OK = 0;
    private static final int HM_ORDER_EXISTS = -7;
    /**
     * Static, so it keeps growing across controller instances for the life of the process. It is
     * only appended to, and it is shown as ErrorDetails when debug is enabled.
     */
    private static String APPSTORE_ERROR_HISTORY = "";
    private String TAG = "store";
    private String productsWs;
    private String accountUpdateWs;
    private String orderWs;
    private String afterPurchaseUrl;
    private Store store;
    private HtmlView htmlView;
    private HtmlView navbarView;
    private String templateUrl;
    /**
     * products may have single-activity entries pruned by setSkuDetails. allProducts is created
     * before that pruning and is the list that setProduct and setSubscription search.
     */
    private JSONArray products;
    private JSONArray allProducts;
    private JSONObject errorCtx;
    /**
     * Maps a SKU (productPrefix plus web-service product Id) to the web-service product JSON. It
     * is filled by getProductDetails or refreshProductDetails and read by setSkuDetails to merge
     * data into the store details.
     */
    private HashMap<String, JSONObject> hmProducts = new HashMap<String, JSONObject>();
    /**
     * True while a store.setSkus call awaits its answer. It is cleared by setSkuDetails or
     * setError, and setSkus keeps re-posting itself while it is set.
     */
    boolean asyncOperationInProgress;
    private String buyUrl;
	private String productPrefix;
    private Pattern pattern;
    private String errorDetails;
    private String storeError;
    /**
     * Filters taken from the URL fragment by checkFragment, with -1 meaning no filter.
     * generateRetryUrl also uses them to build the retry link.
     */
    private int activityId = -1;
    private int productId = -1;
    /**
     * Once set, buy and restore links are ignored until cancelDownloadingResources clears it.
     */
    private boolean appStoreFailed;

    public MyCmeStoreController(NavigationManager manager) {
        super(manager, "application/x-mycmestore+json");
    }

    @Override
    protected void init() throws Exception {
        Environment environment = Environment.getInstance();
        environment.put("appstore_url", Config.getString(getAddress("store_url"))); //NON-NLS
        afterPurchaseUrl = Config.getString(getAddress("after_purchase_url"));
        productsWs = Config.getString(getAddress("products_ws"));
        accountUpdateWs = Config.getString(getAddress("account_update_ws"));
        orderWs = Config.getString(getAddress("order_ws"));
        // With a shortname of "abc" the prefix is "release.abc.ecomm.", so web-service product Id
        // 42 becomes SKU "release.abc.ecomm.42".
        productPrefix = String.format("%s.%s.ecomm.", "release", Config.getString("shortname")); //NON-NLS
        // Used by getProductId to pull the trailing digits back out of a SKU.
        pattern = Pattern.compile(".*?ecomm.(\\d+)");
        // Launching or returning from background creates the store, and exiting or going to
        // background closes it. Login and registration reload the screen.
        NotificationCenter.addObserver(this, "app.launch", "onAppLaunch"); //NON-NLS
        NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunch"); //NON-NLS
        NotificationCenter.addObserver(this, "app.exit", "onAppExit"); //NON-NLS
        NotificationCenter.addObserver(this, "app.exit_to_background", "onAppExit"); //NON-NLS
        NotificationCenter.addObserver(this, "haymarket.registration", "onLogin"); //NON-NLS
        NotificationCenter.addObserver(this, "haymarket.login", "onLogin"); //NON-NLS
    }

    @Override
    protected void createView() {
        view = new BasicHtmlLayout(TroposphereActivity.getActivity(), this);
        htmlView = view.getHtmlView();
        navbarView = view.getNavbarView();
        // The navbar height comes from resources, with "44dpx" used when none is configured.
        view.setNavbarHeight(resources.search("nav_bar.height", "44dpx")); //NON-NLS
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        // Nothing is loaded or shown unless checkLink accepts the response.
        boolean result = checkLink(response);
        if (result) {
            templateUrl = Utils.realUrl(response.getResources().getString("template_url"), baseUrl);
            // The first load also fetches the navbar template, while later reloads through
            // gatherResources() fetch only the content.
            gatherResources(true);
            // Sets the filters later read by getProductDetails and the buyUrl replayed by
            // resourcesDownloaded.
            checkFragment(baseUrl);
            manager.getLayoutManager().setMainView(view);
        }
        return result;
    }

    private void gatherResources() {
        gatherResources(false);
    }

    private void gatherResources(boolean downloadNavbar) {
        // Stale errors are cleared here, because a leftover errorCtx would make
        // resourcesDownloaded skip getProductDetails.
        errorCtx = null;
        errorDetails = null;
        addAsynchronousRequest(templateUrl, "template");
        if (downloadNavbar) {
            addAsynchronousRequest(Utils.realUrl(resources.search("nav_bar.template_url", ""), baseUrl),
                    "navbar");
        }
        // Products and account data are requested only when a store exists. Without one,
        // resourcesDownloaded renders a retry-only context.
        if (store != null) {
            addAsynchronousRequest(productsWs, "products");
            String userId = Utils.getUserId(true);
            if (userId != null) {
                // accountUpdateWs is a template, and its user_id placeholder is filled with the
                // current user's id.
                String accountWs = renderTemplate(accountUpdateWs,
                        new JSONObject("user_id", userId)); //NON-NLS
                addAsynchronousRequest(accountWs, "account");
            }
        }
        downloadAdditionalResources();
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // A response carrying a different asyncToken belongs to an earlier batch and is dropped,
        // so it cannot change the current state.
        if (response.getAsyncToken() != asyncToken) {
            return;
        }
        // Only invalidate screen on failed template or navbar.
        if (templateUrl.equals(response.getURL()) || isFriendlyNameOfUrl(response.getURL(), "navbar")) {
            // A template or navbar failure goes to the base handling with baseUrl in place of the
            // failed URL.
            response.setURL(baseUrl);
            super.requestFailed(response);
        } else {
            // A failed products or account request keeps the screen and records an error context
            // with a retry link instead.
            errorCtx = new JSONObject("MessageText", getErrorTitle(response.getStatusCode()), //NOI18N
                    "RetryUrl", generateRetryUrl()); //NOI18N
            // The failure counts as a finished task. When it is the last outstanding one,
            // resourcesDownloaded still runs, so the error is rendered.
            finishedTasksCount++;
            if (finishedTasksCount == totalTasksCount)
                resourcesDownloaded();
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // The navbar is rendered whatever the outcome. The content is rendered here only with an
        // error context, because on success it waits for setSkuDetails.
        renderNavbar();
        if (store == null) {
            errorCtx = new JSONObject("RetryUrl", generateRetryUrl());
            renderContent();
        } else {
            if (errorCtx == null) {
                // getProductDetails either sets errorCtx or starts setSkus with errorCtx left
                // null.
                getProductDetails();
            }
            if (errorCtx != null) { // Set by a failed request or inside getProductDetails().
                renderContent();
                // A pending DoInAppPurchase link, stored by checkFragment, is replayed after this
                // render through the main handler and then cleared.
                if (buyUrl != null) {
                    TroposphereActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            processUrl(buyUrl);
                            buyUrl = null;
                        }
                    });
                }
            }
        }
    }

    private void renderNavbar() {
        // Skipped once the view has been dropped by cancelDownloadingResources or when no navbar
        // template state exists.
        if (view != null && getAsyncState("navbar") != null) {
            String template = (String) getAsyncState("navbar").value;
            JSONObject data = resources.search("nav_bar.data", null);
            String html = renderTemplate(template, data);
            navbarView.loadDataWithBaseUrl(baseLocation, html);
        }
    }

    private void renderContent() {
        if (htmlView != null) {
            String html = (String) getAsyncState("template").value;
            // An error context takes precedence. Otherwise the template receives the products
            // list, which is null until SKU details arrive.
            JSONObject ctx = errorCtx != null ? errorCtx : new JSONObject("products", products);
            if (Utils.isDebugEnabled()) {
                // In debug builds the whole accumulated history is added, and this also modifies
                // errorCtx when that is the context in use.
                ctx.put("ErrorDetails", APPSTORE_ERROR_HISTORY);
            }
            html = renderTemplate(html, ctx);
            htmlView.loadDataWithBaseUrl(baseLocation, html);
        }
    }

    /**
     * Synchronized with setSkuDetails and cancelDownloadingResources because all three touch
     * hmProducts and errorCtx. The map is cleared first so that SKUs from an earlier filter cannot
     * leak into the merge.
     */
    private synchronized void getProductDetails() {
        hmProducts.clear();
        JSONObject hmProductsResponse = (JSONObject) getAsyncState("products").value;
        Integer messageCode = hmProductsResponse.searchInt("Message.MessageCode"); //NON-NLS
        // A MessageCode of 0 marks a successful web-service answer. Any other code, or a missing
        // one, takes the else branch with the server's MessageText.
        if (messageCode != null && messageCode == 0) {
            AsyncState accountState = getAsyncState("account");
            JSONArray ownedIds = new JSONArray();
            // No account state exists when the user was not logged in, so ownedIds stays empty and
            // nothing is filtered as owned.
            if (accountState != null) {
                JSONObject userData = (JSONObject) getAsyncState("account").value;
                messageCode = userData.searchInt("Message.MessageCode"); //NON-NLS
                // Account data that fails to load stops the whole product build with the server's
                // message.
                if (messageCode == null || messageCode != 0) {
                    errorCtx = new JSONObject("MessageText", userData.search("Message.MessageText"), //NOI18N
                            "RetryUrl", generateRetryUrl()); //NON-NLS
                    return;
                }
                ownedIds = getPaidActivities(userData);
            }
            Logger.logf(TAG, "owned activities: %s", ownedIds);
            SparseArray<ArrayList<JSONObject>> activityToProducts = new SparseArray<ArrayList<JSONObject>>();
            // This local hmProducts shadows the field, and writes to the map go through
            // this.hmProducts.
            JSONArray hmProducts = hmProductsResponse.getJSONArray("Products"); //NON-NLS
            // The activity-to-products index is built only without an activity filter. It maps
            // each app activity Id to the "Activity"-type products that contain it, and the
            // productId branch uses it.
            if (activityId < 0) {
                for (int i = 0; i < hmProducts.size(); i++) {
                    JSONObject product = hmProducts.getJSONObject(i);
                    if ("Activity".equals(product.get("Type"))) { //NON-NLS
                        JSONArray productActivities = product.optJSONArray("Activities"); //NON-NLS
                        if (productActivities != null) {
                            for (int j = 0; j < productActivities.size(); j++) {
                                JSONObject activity = productActivities.getJSONObject(j);
                                if (activity.optBoolean("IsForApp", true)) { //NON-NLS
                                    int id = activity.getInt("Id"); //NON-NLS
                                    ArrayList<JSONObject> ids = activityToProducts.get(id);
                                    if (ids == null) {
                                        ids = new ArrayList<JSONObject>();
                                        activityToProducts.put(id, ids);
                                    }
                                    ids.add(product);
                                }
                            }
                        }
                    }
                }
            }

            // A TreeSet keeps the SKUs unique and sorted as strings, so "…ecomm.10" comes before
            // "…ecomm.9".
            TreeSet<String> skus = new TreeSet<String>();
            for (JSONObject hmProduct : hmProducts.toJSONList()) {
                int hmProductId = hmProduct.getInt("Id");
                JSONArray productActivities = hmProduct.optJSONArray("Activities"); //NON-NLS
                boolean added = false;
                if (productActivities != null) {
                    for (int j = 0; j < productActivities.size(); j++) {
                        JSONObject activity = productActivities.getJSONObject(j);
                        if (activity.optBoolean("IsForApp", true)) { //NON-NLS
                            int id = activity.optInt("Id"); //NON-NLS
                            // Activities the user already owns never make a product eligible.
                            if (!ownedIds.contains(id)) {
                                // Suppose productId is 7, product 7 bundles activities 1 and 2,
                                // and Activity product 3 covers activity 1. Activity 1 then adds
                                // SKU prefix+3 from the index, and then prefix+7. Activity 2 finds
                                // no index entry, and added stops prefix+7 from being re-added.
                                if (productId > 0) {
                                    if (hmProductId == productId) {
                                        ArrayList<JSONObject> ids = activityToProducts.get(id);
                                        if (ids != null) {
                                            for (JSONObject activityProduct : ids) {
                                                String pid = productPrefix + activityProduct.getInt("Id"); // NON-NLS
                                                if (!skus.contains(pid)) {
                                                    skus.add(pid);
                                                    this.hmProducts.put(pid, activityProduct);
                                                }
                                            }
                                        }
                                        if (!added) {
                                            String sku = productPrefix + hmProductId; // NON-NLS
                                            skus.add(sku);
                                            this.hmProducts.put(sku, hmProduct);
                                            added = true;
                                        }
                                    }
                                } else if (activityId < 0 || activityId == id) {
                                    String sku = productPrefix + hmProductId; // NON-NLS
                                    skus.add(sku);
                                    this.hmProducts.put(sku, hmProduct);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            Logger.logf(TAG, "skus: %s", skus);
            // An empty set becomes a retry context, and the no-products message is added only when
            // an activity filter was applied.
            if (skus.isEmpty()) {
                errorDetails = "All product have been filtered out."; //NON-NLS
                String retryUrl = generateRetryUrl();
                errorCtx = new JSONObject("RetryUrl", retryUrl); //NON-NLS
                if (activityId >= 0) {
                    errorCtx.put("MessageText", Config.getString(getAddress("lang.no_products_error")));
                }
            } else if (store == null || !store.isInitialized()) {
                errorDetails = "Unable to initialize store (" + storeError + ")"; //NON-NLS
                errorCtx = new JSONObject("MessageText", Config.getString(getAddress(
                        "lang.appstore_connection_error")), "RetryUrl", generateRetryUrl()); //NOI18N
                APPSTORE_ERROR_HISTORY += "[Initialization error] "; //NON-NLS
                appStoreFailed = true;
            } else {
                // On success errorCtx stays null, so rendering is left to setSkuDetails or
                // setError.
                setSkus(new ArrayList<String>(skus), 0);
            }
        } else {
            errorCtx = new JSONObject("MessageText", hmProductsResponse.search("Message.MessageText"), //NOI18N
                    "RetryUrl", generateRetryUrl()); //NON-NLS
        }
    }

    private JSONArray getPaidActivities(JSONObject userData) {
        JSONArray paidActivities = Utils.getPaidActivities(userData);
        return Utils.activitiesToIds(paidActivities);
    }

    private void checkFragment(String url) {
        // Both filters are reset first, so a fragment sets at most one of them. parseInt throws
        // NumberFormatException when the id parameter is missing or not numeric.
        activityId = -1;
        productId = -1;
        String fragment = Utils.getFragmentWithoutParams(url);
        if (fragment != null) {
            switch (fragment) {
                case "DoInAppPurchase": {
                    // The whole URL is kept so that resourcesDownloaded can pass it back through
                    // processUrl.
                    buyUrl = url;
                    break;
                }
                case "PurchaseOptionsForActivity": {
                    String activityIdStr = (String) Utils.parseParameters(url).get("activity_id"); //NON-NLS
                    activityId = Integer.parseInt(activityIdStr);
                    break;
                }
                case "ProductDetails": {
                    String productIdStr = (String) Utils.parseParameters(url).get("product_id"); //NON-NLS
                    productId = Integer.parseInt(productIdStr);
                    break;
                }
            }
        }
    }

    @Override
    public void processUrl(String url) {
        if (url != null) {
            // Each processed link starts without an error context.
            errorCtx = null;
            String fragment = Utils.getFragmentWithoutParams(url);
            Logger.logf(TAG, "processing: %s", url);
            if (fragment != null) {
                switch (fragment) {
                    case "DoInAppPurchase": { //NON-NLS
                        if (!appStoreFailed) {
                            String productId = (String) Utils.parseParameters(url).get("product_id"); //NON-NLS
                            // The type lookup receives the raw parameter, while buy receives the
                            // decoded one. The buy happens only after SKU details have filled
                            // products, since getStoreType returns null before that.
                            String storeType = getStoreType(productId);
                            if (store != null && productId != null && storeType != null) {
                                productId = Utils.decode(productId);
                                store.buy(productId, storeType);
                            }
                        }
                        return;
                    }
                    case "RestoreLastInAppPurchase": { //NON-NLS
                        if (!appStoreFailed && store != null) {
                            store.refreshInventory();
                        }
                        return;
                    }
                    case "PurchaseOptionsForActivity":
                    case "ReloadProductsList":
                    case "ProductDetails":
                    {
                        if (url.startsWith("http://module")) { //NON-NLS
                            htmlView.showIndicator();
                            htmlView.clearView();
                            checkFragment(url);
                            reload();
                            return;
                        }
                        break;
                    }
                }
            }
            super.processUrl(url);
        }
    }

    /**
     * Scans products linearly for the entry whose product_id equals sku and returns its "type".
     */
    public String getStoreType(String sku) {
        // products is null after cancelDownloadingResources or before SKU details arrive; no type
        // is returned then.
        if (products == null) {
            return null;
        }
        for (JSONObject product : products.toJSONList()) {
            if (product.getString("product_id").equals(sku)) {
                return product.getString("type");
            }
        }
        return null;
    }

    private void reload() {
        // The base cancel is called instead of this class's override, so view, htmlView and the
        // fragment filters survive the reload.
        super.cancelDownloadingResources();
        gatherResources();
    }

    /**
     * Creates the store and, outside the screen's download batch, fetches the product list so that
     * SKU details can be requested at launch.
     */
    public void onAppLaunch() {
        store = StoreFactory.createStore(this, null, false);
        if (store != null) {
            AsyncRequest request = new AsyncRequest(productsWs, new WebCache.AsyncRequestAdapter() {
                @Override
                public void requestFinished(CacheResponse response) {
                    refreshProductDetails(response);
                }

                @Override
                public void requestFailed(CacheResponse response) {
                    super.requestFailed(response);
                }
            });
            WebCache.getInstance().get(request);
        }
    }

    /**
     * Unlike getProductDetails, this applies no owned or fragment filters and does not clear
     * hmProducts, so entries add to whatever the map already holds.
     */
    private void refreshProductDetails(CacheResponse response) {
        JSONObject hmProductsResponse = response.getResources();
        Integer messageCode = hmProductsResponse.searchInt("Message.MessageCode"); //NON-NLS
        if (messageCode != null && messageCode == 0) {
            JSONArray hmResponseProducts = hmProductsResponse.getJSONArray("Products"); //NON-NLS
            ArrayList<String> skus = new ArrayList<String>();
            for (JSONObject hmProduct : hmResponseProducts.toJSONList()) {
                int hmProductId = hmProduct.getInt("Id");
                JSONArray productActivities = hmProduct.optJSONArray("Activities"); //NON-NLS
                if (productActivities != null) {
                    for (int j = 0; j < productActivities.size(); j++) {
                        // One app activity is enough to include the product, and the break
                        // prevents a duplicate SKU for the same product.
                        if (productActivities.getJSONObject(j).optBoolean("IsForApp", true)) { //NON-NLS
                            String sku = productPrefix + hmProductId; //NON-NLS
                            skus.add(sku);
                            hmProducts.put(sku, hmProduct);
                            break;
                        }
                    }
                }

            }
            Logger.logf(TAG, "launch skus: %s", skus);
            if (!skus.isEmpty()) {
                if (store != null && store.isInitialized()) {
                    setSkus(new ArrayList<String>(skus), 0);
                } else {
                    // A store that is not ready is only noted in the history here, with no error
                    // context rendered.
                    APPSTORE_ERROR_HISTORY += "[Initialization error] "; //NOI18N
                }
            }
        } else {
            Logger.logf(TAG, "HM response error: %s", messageCode); //NON-NLS
        }
    }

    /**
     * Serializes store.setSkus calls on the main handler. When the launch path and the screen both
     * request SKUs, the second call retries every 50 ms until setSkuDetails or setError clears
     * asyncOperationInProgress.
     */
    public void setSkus(final ArrayList<String> skus, int delay) {
        TroposphereActivity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (asyncOperationInProgress) {
                    setSkus(skus, 50);
                } else {
                    asyncOperationInProgress = true;
                    store.setSkus(skus);
                }
            }
        }, delay);
    }

    /**
     * The store is closed and dropped, and the next onAppLaunch creates a new one.
     */
    public void onAppExit() {
        if (store != null)  {
            store.close();
        }
        store = null;
    }

    @Override
    public synchronized void setSkuDetails(JSONArray details) {
        asyncOperationInProgress = false;
        products = details;
        allProducts = new JSONArray(details);
        if (details.isEmpty()) {
            errorDetails = "No products were returned by the store"; //NON-NLS
            errorCtx = new JSONObject("RetryUrl", generateRetryUrl()); //NON-NLS
            APPSTORE_ERROR_HISTORY += "[sKD: no products returned] "; //NON-NLS
            renderContent();
        } else if (hmProducts.isEmpty()) {
            // reinitialization came as a result of app launch.
            // no parameters from user.
            renderContent();
        } else {
            TreeSet<Integer> activityIds = new TreeSet<Integer>();
            HashMap<Integer, ArrayList<JSONObject>> bundleActivities = new HashMap<Integer, ArrayList<JSONObject>>();
            // Each store detail is matched to its web-service product by store_product_id, takes
            // all of its fields, and gets three type flags for the template.
            for (JSONObject product : details.toJSONList()) {
                String sku = product.getString("store_product_id");
                JSONObject hmProduct = hmProducts.get(sku);
                product.putAll(hmProduct);
                product.put("is_activity", "Activity".equals(hmProduct.get("Type"))); //NON-NLS
                product.put("is_activity_bundle", "Activity Bundle".equals(hmProduct.get("Type"))); //NON-NLS
                product.put("is_subscription_product", "Subscription Product".equals(hmProduct.get("Type"))); //NON-NLS
                boolean bundle = product.getBoolean("is_activity_bundle") || product.getBoolean("is_subscription_product"); //NON-NLS
                JSONArray activities = hmProduct.optJSONArray("Activities"); //NON-NLS
                String name = "";
                String credits = "";
                // With one activity, the amount comes from the first accrediting body only, so 1.5
                // gives "1.50 Credit" and 2 gives "2.00 Credits". The name lists CME and CE, where
                // CE stands for a body whose CreditType contains "Nurses", for example "CME | CE".
                if (activities.size() == 1) {
                    JSONObject activity = activities.getJSONObject(0);
                    activityIds.add(activity.getInt("Id")); //NON-NLS
                    if (bundle) {
                        addBundleActivity(bundleActivities, activity);
                    }
                    JSONArray accrediting_bodies = activity.optJSONArray("AccreditingBodies"); //NON-NLS
                    float creditAmount = (float) accrediting_bodies.getJSONObject(0).getDouble("Credits"); //NON-NLS
                    // String.format uses the default locale, so the decimal separator follows the
                    // device setting.
                    credits = String.format("%.2f Credit%s", creditAmount, creditAmount >= 2 ? "s" : ""); //NON-NLS
                    boolean cme = false;
                    boolean ce = false;
                    for (int j = 0; j < accrediting_bodies.size(); j++) {
                        JSONObject acc = accrediting_bodies.getJSONObject(j);
                        if (acc.getString("CreditType").contains("Nurses")) { //NON-NLS
                            ce = true;
                        } else {
                            cme = true;
                        }
                    }
                    JSONArray names = new JSONArray();
                    if (cme) {
                        names.add("CME"); //NON-NLS
                    }
                    if (ce) {
                        names.add("CE"); //NON-NLS
                    }
                    name = Utils.join(names, " | "); //NON-NLS
                } else if (activities.size() > 1) {
                    name = String.format("%d courses", activities.size()); //NON-NLS
                    float amount = 0;
                    for (JSONObject activityItem : activities.toJSONList()) {
                        activityIds.add(activityItem.getInt("Id")); //NON-NLS
                        if (bundle) {
                            addBundleActivity(bundleActivities, activityItem);
                        }
                        JSONArray bodies = activityItem.optJSONArray("AccreditingBodies"); //NON-NLS
                        if (bodies != null) {
                            for (JSONObject acc : bodies.toJSONList()) {
                                double credit = acc.getDouble("Credits"); //NON-NLS
                                amount += credit;
                            }
                        }
                    }
                    credits = String.format("%.2f Credit%s", amount, amount >= 2 ? "s" : ""); //NON-NLS
                }
                product.put("credit", new JSONObject("name", name, "amount", credits)); //NON-NLS
            }
            // Without an activity filter, a non-bundle product whose first activity also appears
            // in a bundle is removed from products. Its SKU and price are written onto those
            // bundle activity entries, so the template shows it inside the bundle.
            if (activityId < 0) {
                ArrayList<JSONObject> toDelete = new ArrayList<JSONObject>();
                for (JSONObject product : details.toJSONList()) {
                    String sku = product.getString("store_product_id");
                    JSONObject hmProduct = hmProducts.get(sku);
                    boolean bundle = product.getBoolean("is_activity_bundle") || product.getBoolean("is_subscription_product");
                    if (!bundle) {
                        int activityId = hmProduct.optJSONArray("Activities").getJSONObject(0).getInt("Id"); //NON-NLS
                        ArrayList<JSONObject> activities = bundleActivities.get(activityId);
                        if (activities != null) {
                            for (JSONObject activity : activities) {
                                activity.put("activity_product_id", sku); //NON-NLS
                                activity.put("activity_price", product.get("price")); //NON-NLS
                            }
                            toDelete.add(product);
                        }
                    }
                }
                products.removeAll(toDelete);
            }
            // Every activity Id seen in the offered products is persisted, sorted, under
            // store.available_activities.
            JSONObject persist = Utils.createDictFromPath("store.available_activities", new JSONArray(activityIds)); //NON-NLS
            Environment.getInstance().persist(persist.toString());
            renderContent();
        }
    }

    /**
     * Groups activity objects by Id. An activity found in two bundles gets two entries, and both
     * are annotated in the pruning step.
     */
    private void addBundleActivity(HashMap<Integer, ArrayList<JSONObject>> bundleActivities, JSONObject activity) {
        int activityId = activity.getInt("Id"); //NON-NLS
        ArrayList<JSONObject> list = bundleActivities.get(activityId);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            bundleActivities.put(activityId, list);
        }
        list.add(activity);
    }

    @Override
    public void setSubscription(String sku, final JSONObject subscription) {
        // Subscriptions are keyed by transaction_id in preferences. One that was already recorded
        // is ignored, so a re-delivered subscription does not place a second order.
        if (subscription != null && !isSubscriptionKnown(subscription.getString("transaction_id"))) {
            Logger.logf(TAG, "Received subscription: %s -> %s", sku, subscription);
            if(view != null) {
                String s = subscription.optString("product_id");
                JSONObject productDetails = null;
                int size = allProducts == null ? 0 : allProducts.size();
                for (int i = 0; i < size; i++) {
                    JSONObject product = allProducts.getJSONObject(i);
                    if (product.get("product_id").equals(s)) {
                        productDetails = product;
                        break;
                    }
                }
                Logger.logf(TAG, "associated details: %s", productDetails);
                // A null purchaseItem marks the subscription path, so onPostExecute records the
                // transaction instead of consuming it.
                new OrderTask(s, null, productDetails, subscription).execute();
            } else {
                setStoreError(true);
            }
        }
    }

    @Override
    public void setProduct(StoreFactory.PurchaseItem item) {
        if (item == null) {
            // A null item clears the persisted order-error flag. A real item is matched by SKU and
            // passed on, so a successful order leads to store.consume.
            setStoreError(false);
        } else {
            Logger.logf(TAG, "Received product: %s -> %s", item.sku, item.product);
            Logger.logf(TAG, "Received products size:%d, null_view=%b", //NON-NLS
                    products == null ? 0 : products.size(), view == null);
            if (view != null) {
                JSONObject productDetails = null;
                int size = allProducts == null ? 0 : allProducts.size();
                for (int i = 0; i < size; i++) {
                    JSONObject product = allProducts.getJSONObject(i);
                    if (product.get("product_id").equals(item.sku)) {
                        productDetails = product;
                        break;
                    }
                }
                Logger.logf(TAG, "associated details: %s", productDetails);
                new OrderTask(item.sku, item.purchaseItem, productDetails, item.product).execute();
            } else {
                setStoreError(true);
            }
        }
    }

    @Override
    public void setError(String error) {
        asyncOperationInProgress = false;
        errorCtx = new JSONObject("MessageText", Config.getString(getAddress("lang.appstore_connection_error")), //NOI18N
                "RetryUrl", generateRetryUrl()); //NOI18N
        errorDetails = error;
        storeError = error;
        appStoreFailed = true;
        APPSTORE_ERROR_HISTORY += String.format("[sE: %s] ", error); //NON-NLS
        renderContent();
        Logger.logf(TAG, "error: %s", error);
    }

    private String generateRetryUrl() {
        String retryUrl = "tropo://module/#ReloadProductsList"; //NON-NLS
        if (productId >= 0) {
            retryUrl = String.format("tropo://module/#ProductDetails?product_id=%d", productId); //NON-NLS
        } else if (activityId >= 0) {
            retryUrl = String.format("tropo://module/#PurchaseOptionsForActivity?activity_id=%d", activityId); //NON-NLS
        }
        return retryUrl;
    }

    @Override
    public void setPurchaseError(String error) {
        errorCtx = new JSONObject("MessageText", Config.getString(getAddress("lang.appstore_connection_error")), //NOI18N
                "RetryUrl", generateRetryUrl()); //NOI18N
        errorDetails = error;
        appStoreFailed = true;
        APPSTORE_ERROR_HISTORY += String.format("[sPE: %s] ", error); //NON-NLS
        renderContent();
        Logger.logf(TAG, "purchase error: %s", error);
    }

    @Override
    public void onConsumeSuccess() {
        // A consumed purchase and a recorded subscription order share the success path below.
        onSuccessfulPurchase();
    }

    /**
     * Tells other parts to refresh user details and drop cached views, and reports the new
     * persistent purchase count. It then clears the order-error flag and navigates to the
     * after-purchase URL.
     */
    public void onSuccessfulPurchase() {
        Logger.log("consume ok", TAG); //NON-NLS
        NotificationCenter.postNotification("haymarket.update_user_details");
        NotificationCenter.postNotification("app.invalidate_view_caches");
        int purchaseCount = increasePurchaseCount();
        NotificationCenter.postNotification("mycme_store.purchase_succeed",
                "purchased_products_count", purchaseCount);
        setStoreError(false);
        manager.handleUrl(afterPurchaseUrl);
    }

    @Override
    public void onConsumeFail(String error) {
        errorDetails = error;
        Logger.logf(TAG, "consume failed: %s", error);
        errorCtx = new JSONObject("MessageText", Config.getString(getAddress("lang.appstore_connection_error")), //NOI18N
                "RetryUrl", generateRetryUrl()); //NOI18N
        APPSTORE_ERROR_HISTORY += String.format("[cF: %s] ", error); //NON-NLS
        appStoreFailed = true;
        renderContent();
    }

    /**
     * Persists a single mycme_store_order_error flag through Environment.
     */
    private void setStoreError(boolean error) {
        Environment.getInstance().persist(new JSONObject("mycme_store_order_error", error).toString());
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        view = null;
        htmlView = null;
        navbarView = null;
        products = null;
        errorCtx = null;
        appStoreFailed = false;
        buyUrl = null;
        activityId = -1;
        productId = -1;
    }

    private int getProductId(String sku) {
        // For example "release.abc.ecomm.42" yields 42. A SKU that does not match yields -1.
        Matcher matcher = pattern.matcher(sku);
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * Posts the order to orderWs on a background thread and handles the server's answer on the
     * main thread in onPostExecute.
     */
    private class OrderTask extends AsyncTask<Void, Void, JSONObject> {
        private String sku;
        private JSONObject productDetails;
        private JSONObject purchaseDetails;
        private Object purchaseItem;

        private OrderTask(String sku, Object purchaseItem, JSONObject productDetails,
                          JSONObject purchaseDetails) {
            this.sku = sku;
            this.purchaseItem = purchaseItem;
            this.productDetails = productDetails;
            this.purchaseDetails = purchaseDetails;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result;
            String userId = Utils.getUserId(false);
            // Without a logged-in user no request is sent, and the null result makes onPostExecute
            // record a login error.
            if (userId == null) {
                setStoreError(true);
                result = null;
            } else {
                HttpClient client = null;
                HttpPost post = null;
                int errorCode;
                try {
                    HttpParams httpParameters = new BasicHttpParams();
                    ConnManagerParams.setMaxTotalConnections(httpParameters, 100);
                    HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
                    // A new client is made for each order, and the finally block shuts it down.
                    client = new DefaultHttpClient(httpParameters);
                    BasicHttpContext localContext = new BasicHttpContext();
                    post = new HttpPost(orderWs);
                    Environment environment = Environment.getInstance();
                    int productId = getProductId(sku);
                    // Without product details or with a non-USD currency, the order reports a
                    // price of 0 and sets IsForeignCurrency.
                    boolean externalCurrency = productDetails == null || !"USD".equals(productDetails.optString("price_currency_code")); //NON-NLS
                    String price = productDetails == null ? "0" : productDetails.getString("price"); //NON-NLS
                    JSONObject data = new JSONObject(
                            "SubscriberId", userId, //NON-NLS
                            "ProductId", productId, //NON-NLS
                            "PurchasePrice", externalCurrency ? 0.f : parsePrice(price), //NON-NLS
                            "PurchaseDate", purchaseDetails.get("purchase_date"), //NON-NLS
                            "AppTransactionId", purchaseDetails.get("transaction_id"), //NON-NLS
                            "IsForeignCurrency", externalCurrency, //NON-NLS
                            "AppTransactionDetail", purchaseDetails.getString("token"), //NON-NLS
                            "DeviceInfo", new JSONObject( //NON-NLS
                                    "Platform", environment.get("platform"), //NON-NLS
                                    "IsTablet", environment.get("is_tablet"), //NON-NLS
                                    "Model", environment.get("device_model"), //NON-NLS
                                    "OsVersion", environment.get("os_version"), //NON-NLS
                                    "AppVersion", environment.get("version"), //NON-NLS
                                    "Product", environment.get("shortname") //NON-NLS
                            )
                    );
                    Logger.logf(TAG, "ORDER JSON: \n%s", data.toString(4));
                    String s = data.toString(4);
                    ByteArrayEntity entity = new ByteArrayEntity(s.getBytes());
                    entity.setContentType("application/json"); //NON-NLS
                    post.setEntity(entity);
                    HttpResponse response = client.execute(post, localContext);
                    int responseCode = response.getStatusLine().getStatusCode();
                    Logger.logf(TAG, "order response code: %d", responseCode);

                    // Only a 200 response body is parsed. Returning from inside try still runs the
                    // finally cleanup after the bytes have been read.
                    if (responseCode == 200) {
                        HttpEntity responseEntity = response.getEntity();
                        InputStream is = responseEntity.getContent();
                        byte[] responseBytes = Utils.readDataFromStream(is);
                        return new JSONObject(responseBytes);
                    } else {
                        errorCode = responseCode;
                    }
                } catch (Exception ex) {
                    // Network exceptions are turned into an error code by WebCache, which then
                    // selects the message title.
                    errorCode = WebCache.getInstance().getErrorCode(ex);
                    Logger.error(TAG, ex, TAG);
                } finally {
                    if (post != null) {
                        post.abort();
                    }
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
                Logger.logf(TAG, "order error code: %d", errorCode); //NON-NLS
                // A MessageCode of -1 is outside the two success codes, so onPostExecute treats it
                // as a failed order.
                result = new JSONObject("MessageCode", -1, //NON-NLS
                        "MessageText", getErrorTitle(errorCode)); //NOI18N
            }
            return result;
        }

        private float parsePrice(String price) {
            // The first number in the string is taken, with an optional decimal point or comma.
            // "$1,99" gives 1.99, "US$ 12.50" gives 12.50, and a string with no digit gives -1.
            Pattern pattern = Pattern.compile(".*?((\\d+(\\.?|,))?\\d+).*?"); //NON-NLS
            Matcher matcher = pattern.matcher(price);
            return matcher.matches() ? Float.parseFloat(matcher.group(1).replace(',', '.')) : -1;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Logger.logf(TAG, "order result: %s", result);
            // A null result leaves errorCtx unchanged and re-renders with the login error in the
            // history.
            if (result == null) {
                errorDetails = "User has to be logged in to finish purchase of " + sku; //NON-NLS
                APPSTORE_ERROR_HISTORY += String.format("[oPE1: %s] ", errorDetails); //NON-NLS
                renderContent();
            } else {
                Integer code = (Integer) result.search("MessageCode"); //NON-NLS
                // For a consumable purchase, success continues asynchronously in onConsumeSuccess.
                // A subscription is recorded first so that setSubscription ignores it next time.
                if (code == HM_ORDER_OK || code == HM_ORDER_EXISTS) {
                    if (purchaseItem != null) {
                        store.consume(purchaseItem);
                    } else {
                        addKnownSubscription(purchaseDetails.getString("transaction_id")); //NON-NLS
                        onSuccessfulPurchase();
                    }
                } else {
                    errorCtx = new JSONObject("MessageText",
                            Config.getString(getAddress("lang.appstore_connection_error")), //NOT-NLS
                            "RetryUrl", generateRetryUrl()); //NOI18N
                    APPSTORE_ERROR_HISTORY += String.format("[oPE2: %s] ", result); //NON-NLS
                    errorDetails = result.searchString("MessageText");
                    setStoreError(true);
                    renderContent();
                }
            }
        }
    }

    public void onLogin() {
        // Only a screen that is showing reloads, so account data is fetched again for the newly
        // logged-in user while the existing navbar is kept.
        if (view != null) gatherResources();
    }

    private static SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences(MYCME_STORE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the given value, a transaction id from the callers, in a JSON array string in
     * preferences, skipping duplicates.
     */
    private void addKnownSubscription(String sku) {
        SharedPreferences preferences = prefs();
        JSONArray subs = new JSONArray(preferences.getString(KNOWN_SUBSCRIPTIONS, "[]")); //NON-NLS
        if (!subs.contains(sku)) {
            subs.add(sku);
            preferences.edit().putString(KNOWN_SUBSCRIPTIONS, subs.toString()).apply();
        }
    }

    private boolean isSubscriptionKnown(String sku) {
        SharedPreferences preferences = prefs();
        JSONArray subs = new JSONArray(prefs().getString(KNOWN_SUBSCRIPTIONS, "[]")); //NON-NLS
        return subs.contains(sku);
    }

    private int increasePurchaseCount() {
        SharedPreferences preferences = prefs();
        // Starts from 0, so the first purchase returns 1. apply writes the new value in the
        // background.
        int count = preferences.getInt(PURCHASE_COUNT, 0) + 1;
        preferences.edit().putInt(PURCHASE_COUNT, count).apply();
        return count;
    }
}
