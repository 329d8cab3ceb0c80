/*
 * Shows the app store as an HTML page rendered from a downloaded template. It turns link fragments
 * on that page into store actions such as purchases, restores, background updates and login. As
 * the in-app store's listener, it receives SKU details, subscription changes, lifetime products
 * and errors, then re-renders the page or records the state. The store object exists only between
 * `onAppLaunch` and `onAppExit`, so purchase and restore actions do nothing outside that window.
 * Subscription state is saved in the `appstore` preferences and reported to SubscriptionManager,
 * with start, extend or renew notifications. Background update notifications are passed into the
 * page as JavaScript calls.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SubscriptionManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.iab.Store;
import com.ralnotor.troposphere.utils.iab.StoreFactory;
import com.ralnotor.troposphere.utils.iab.StoreListener;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class AppStoreController extends AsynchronousController implements StoreListener {


    /**
     * Base URL.
     */
    private String baseUrl;

    /**
     * HtmlView showing the app store page.
     */
    private HtmlView htmlView;

    /**
     * JSON details of any google play store SKU's. Used to display pricing info
     * for subscriptions.
     */
    private JSONArray skuDetails;

    /**
     * List of product SKU's.
     */
    private ArrayList<String> skus;

    /**
     * Error message
     */
    private String error;

    /**
     * This field is null before `onAppLaunch` and after `onAppExit`, so every use of it checks for
     * null first.
     */
    private Store store;
    
    @Override
    public boolean handleJump(CacheResponse response) {
        // The main view is set at once, but the page is rendered only when `resourcesDownloaded`
        // calls `onReload` after the template arrives under the `html` key.
        if(!checkLink(response))
            return false;
        baseUrl = response.getURL();
        resources = response.getResources();
        
        // A fragment action in the jump URL runs straight away, and its result is ignored so the
        // page still loads.
        processFragment(baseUrl);
        
        String url = resources.optString("template_url");
        url = Utils.realUrl(url, baseUrl);
        addAsynchronousRequest(url, "html", null);
        downloadAdditionalResources();
        manager.getLayoutManager().setMainView(this.view);
        return true;
    }
    
    
    /**
     * Constructs controller.
     * 
     * @param manager
     *            navigation manager
     */
    public AppStoreController(NavigationManager manager) {
        super(manager, "application/x-appstore+json");
    }

    @Override
    protected void init() throws Exception {
        NotificationCenter.addObserver(
            this,
            "appstore.reload",
            "onReload");
        NotificationCenter.addObserver(
            this,
            "subscription.changed",
            "onReload");
        NotificationCenter.addObserver(
                this,
                "app.launch_from_background",
                "onAppLaunch");
        NotificationCenter.addObserver(
                this,
                "app.launch",
                "onAppLaunch");
        NotificationCenter.addObserver(
                this,
                "app.exit",
                "onAppExit");
        NotificationCenter.addObserver(
                this,
                "app.exit_to_background",
                "onAppExit");

        //observe notifications from background sync
        NotificationCenter.addObserver(
                this,
                "background_update.begin",
                "onBackgroundUpdateMessage");
        NotificationCenter.addObserver(
                this,
                "background_update.cancel",
                "onBackgroundUpdateMessage");
        NotificationCenter.addObserver(
                this,
                "background_update.check",
                "onBackgroundUpdateMessage");
        NotificationCenter.addObserver(
                this,
                "background_update.check_end",
                "onBackgroundUpdateMessage");
        NotificationCenter.addObserver(
                this,
                "background_update.download",
                "onBackgroundUpdateMessage");
        NotificationCenter.addObserver(
                this,
                "background_update.error",
                "onBackgroundUpdateMessage");
        NotificationCenter.addObserver(
                this,
                "background_update.process",
                "onBackgroundUpdateMessage");
        NotificationCenter.addObserver(
                this,
                "background_update.success",
                "onBackgroundUpdateMessage");
        
        // The configured product identifiers are copied into `skus`, which `onAppLaunch` later
        // passes to the store factory.
        JSONArray products = (JSONArray)Config.opt(getAddress("product_identifiers"));
        this.skus = new ArrayList<String>();
        for(int i = 0; i < products.size(); i++) {
            skus.add(products.getString(i));
        }
        
        SubscriptionManager.getInstance().addStore(this);
        // `appstore_url` is published to the Environment so other code and templates can link to
        // the store.
        Environment.getInstance().put("appstore_url",
        		Config.getURL(getAddress("store_url")));        

    }

    @Override
    protected void createView() {
        Activity baseContext = TroposphereActivity.getActivity();
        IndicatorContainer view = (IndicatorContainer)
                baseContext.getLayoutInflater()
                .inflate(R.layout.app_store, null);

        this.view = view;
        htmlView = (HtmlView)view.findViewById(R.id.html);
        htmlView.setHasIndicator(true);
        // The indicator stays visible until the template has been downloaded and rendered.
        htmlView.showIndicator();
        htmlView.setController(this);
    }


    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        onReload();
    }
    
    public void onAppLaunch() {
        //we will need to reconstruct the event bus, etc
        error = null;
        // Each launch creates a new store. Clearing the error first stops an old message from
        // showing on the next render.
        this.store = StoreFactory.createStore(this, this.skus);
    }
    
    public void onAppExit() {    
        //we can cleanup the store    
        error = null;
        // The null check covers an exit that arrives before any launch, or two exits in a row.
        if(store != null) {
          this.store.close();  
        }
        store = null;     
    }

    public void onReload() {

        // Returns early once `cancelDownloadingResources` has destroyed the view.
        final HtmlView htmlView = this.htmlView;
        if(htmlView == null)
            return;

        AsyncState state = getAsyncState("html");
        String template = (String)state.value;

        String content_last_updated = null;
        // The stored date is in seconds, and -1 means there was never an update. The `l` suffix
        // makes the multiplication use long arithmetic, so 1000000000 becomes 1000000000000 ms
        // without int overflow.
        int date = Environment.getInstance().search("persist.background_update.last_update_date", -1);
        if(date > 0) {
        	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy hh:mm:ss", Locale.ENGLISH);
        	content_last_updated = sdf.format(new Date(date*1000l));
        }

        // `products` is null until the store delivers SKU details, and `error` is null unless
        // `setError` has set it.
        String html = renderTemplate(template,
        		Utils.mapFromArray(
        				"products", this.skuDetails,
        				"error", this.error,
        				"content_last_updated", content_last_updated
        				));
        htmlView.loadDataWithBaseUrl(this.baseLocation, html);
    }

    @Override
    public void processUrl(String link) {
        // A link whose fragment names a store action is consumed here; every other link goes to
        // the default processing.
        if(processFragment(link))
            return;

        super.processUrl(link);
    }
    
    /**
     * Parse the link and handle the AppStore custom actions
     * Returns true if AppStore controller will handle this 
     * URL, otherwise it returns false for normal processing
     * of the URL.
     * @param link URL to handle
     * @return true for AppStoreController handling, false otherwise
     */
    private boolean processFragment(String link) {
        // Only the fragment name, without parameters, is matched against the action names, while
        // `parseParameters` reads the parameters from the same link.
        String fragment = Utils.getFragmentWithoutParams(link);
        if(fragment == null)
            return false;
        HashMap<String, String> params = Utils.parseParameters(link);
        switch(fragment) {
            case "RestoreTransactions":
                // A restore with no store does nothing, but it still returns true, so the link is
                // treated as handled.
                if(this.store != null)
                    this.store.refreshInventory();
                break;
            case "DoInAppPurchase":
            {
            	//if there are not in-app purchases then we're done
                if(this.store == null)
                    break;
                String sku = params.get("product_id");
                if(sku == null) {
                    break;
                }
                // After decoding, an id ending in `lifetime` is bought as a one-time `inapp`
                // product, and any other id as a `subs` subscription. For example, `pro_lifetime`
                // becomes `inapp` and `pro_monthly` becomes `subs`.
                sku = Utils.decode(sku);
                
                //try lifetime sku first
                if(sku.endsWith("lifetime")) {
                	this.store.buy(sku, "inapp");
                }
                //then try monthly auto-renewing sub
                else {
                	this.store.buy(sku, "subs");
                }
                break;
            }
            case "BeginBackgroundUpdate":
            {
            	// This controller also observes `background_update.begin`, so the page is told
            	// about it through `onBackgroundUpdateMessage`.
            	NotificationCenter.postNotification("background_update.begin");
            	break;
            }
            case "Login":
            {
            	//go to login url
            	String app_url = Environment.getInstance().optString("login_url", null);
            	if(app_url != null) {
            		this.manager.handleUrl(app_url, true);
            	}
                break;
            }
            default:
                return false;
        }
        return true;
    }

    @Override
    public void setSkuDetails(JSONArray details) {
        // Each delivery of SKU details re-renders the page, so prices appear as soon as they are
        // known.
        this.skuDetails = details;
        this.onReload();
    }

    @Override
    public void setSubscription(String sku, final JSONObject subscription) {
    	Environment env = Environment.getInstance();
    	// The previous subscription object is read before any change, so that the event name below
    	// can be chosen from it.
    	JSONObject obj = env.optJSONObject("subscription");
        if(obj == null) {
            obj = new JSONObject();
        }
        JSONObject subObj;
        if(subscription == null) {
        	//the user now has NO subscription so remove the sp
        	prefs().edit().clear().commit();
            subObj = Utils.mapFromArray("is_active", false);
        }else{
        	//valid subscription
        	subscription.put("is_inapp", true);
        	prefs().edit().putString("subscription", subscription.toString()).apply();
        	subObj = subscription;
        }
        if(subObj.optBoolean("is_active")) {
        	//mark that the app had an active subscription
            NotificationCenter.postNotification("subscription.had_active");
            
            // Without a SKU, the price lookup and the start, extend or renew event are skipped,
            // but `subscription.had_active` has already been posted.
            if(sku != null) {
	        	//lookup the price of the subscription
	        	String price = null;
	        	String product_title = null;
	        	if(this.skuDetails != null) {
		            // A linear search matches on `product_id`; if nothing matches, the price and
		            // title are posted as null.
		            for(int i = 0; i < this.skuDetails.size(); i++) {
		            	JSONObject sku_detail = this.skuDetails.getJSONObject(i);
		            	if(sku.equals(sku_detail.opt("product_id"))) {
		            		product_title = sku_detail.optString("title");
		            		price = sku_detail.optString("price");
		                    break;
		            	}
		            }
	        	}
	        	// The event is `subscription.start` when `had_active` is false. When `had_active`
	        	// is true, it is `subscription.extend` if `is_active` is true and
	        	// `subscription.renew` otherwise.
	        	String event = "subscription.start";
	        	if(obj.optBoolean("had_active")) {
	        		event = obj.optBoolean("is_active")?"subscription.extend":"subscription.renew";
	        	}
	        	//send a notification that a new subscription has begun
	        	NotificationCenter.postNotification(event, "price",price, "product_title", product_title, "product_id", sku);
            }
        } 
        // SubscriptionManager is updated on every call, whether the subscription is active or not.
        SubscriptionManager.getInstance().updateSubscription(this, subObj);
    }
    
    @Override
    public void onConsumeSuccess() {
    }

    @Override
    public void onConsumeFail(String error) {

    }
    
	@Override
	public void setProduct(StoreFactory.PurchaseItem item) {
		Logger.logf("IabHelper", "GOT PRODUCT: "+item);
		//only lifetime products are handled here
        if(item != null && item.sku.endsWith("lifetime")) {
        	final JSONObject product = item.product;
            final JSONObject sub = Environment.getInstance().optJSONObject("subscription");
            //mark that the user has or now has a subscription
            JSONObject obj = (sub != null)?sub:new JSONObject();
        	
        	//compare the purchased product with the one in local storage
        	String current_product = item.sku;
        	// The purchase object itself is marked as an active lifetime in-app product before it
        	// is saved and reported.
        	product.put("is_inapp", true);
        	product.put("is_lifetime", true);
        	product.put("is_active", true);
        	
        	//only add the subscription if the local store differs from the remote store
        	String old_prod = (new JSONObject(prefs().getString("subscription", "{}")))
        		.optString("product_id", "");
        	
        	// The saved product defaults to `{}`, which gives an empty id, so the first lifetime
        	// purchase always counts as new. Later reports of the same SKU skip saving and the
        	// events, and only update SubscriptionManager.
        	if(!current_product.equals(old_prod))
        	{
        		prefs().edit().putString("subscription", product.toString()).apply();
        		NotificationCenter.postNotification("subscription.had_active");
        		String price = null;
            	String product_title = null;
            	if(this.skuDetails != null) {
		            for(int i = 0; i < this.skuDetails.size(); i++) {
		            	JSONObject sku_detail = this.skuDetails.getJSONObject(i);
		            	if(current_product.equals(sku_detail.opt("product_id"))) {
		            		product_title = sku_detail.optString("title");
		            		price = sku_detail.optString("price");
		                    break;
		            	}
		            }
            	}
            	String event = "subscription.start";
	        	if(obj.optBoolean("had_active")) {
	        		event = obj.optBoolean("is_active")?"subscription.extend":"subscription.renew";
	        	}
	        	//send a notification that a new subscription has begun
	        	NotificationCenter.postNotification(event, "price", price, "product_title", product_title, "product_id", current_product);
        	}
	        SubscriptionManager.getInstance().updateSubscription(AppStoreController.this, product);
        }
	}

    @Override
    public void setError(String error) {
        // The message stays on the page until a later `setError`, `onAppLaunch` or `onAppExit`
        // replaces or clears it.
        this.error = error;
        this.onReload();
    }
    
    @Override
    public void setPurchaseError(String error) {
        
    }

    private static SharedPreferences prefs() {
        // This preferences file is named `appstore`, separate from the `agslogin` file that the
        // login controller uses.
        return TroposphereActivity.getActivity().getSharedPreferences("appstore", Context.MODE_PRIVATE);
    }

    /**
     * Cancels pending requests. Destroys view.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Setting the views to null makes `onReload` and `onBackgroundUpdateMessage` return early
        // until a new view is created.
        view = null;
        htmlView = null;
        resources = null;
    }
    
    /**
     * Observes notifications from background sync and calls JavaScript functions
     * on the UI based on these events.
     * @param msg background sync notification
     */
    public void onBackgroundUpdateMessage(final NotificationCenter.AppMessage msg) {
    	if(this.htmlView == null)
            return;
    	
    	final HtmlView htmlView = this.htmlView;
    	
        // The name is quoted as a string, while `extra` goes in unquoted as its string form. For
        // example, a null extra on `background_update.begin` gives
        // `javascript:onAppMessage('background_update.begin', null)`.
        final String method = String.format("javascript:onAppMessage('%s', %s)", msg.name, msg.extra);
        // The call is posted to the view's thread, because notifications may arrive from another
        // thread.
        htmlView.post(new Runnable() {
					public void run() {
					htmlView.loadUrl(method);
			}
		});
    }
}
