/*
 * Implements Store on Google Play billing through an IabHelper. The constructor builds the public
 * key, starts helper setup and registers for activity results under RC_REQUEST, so purchase
 * results come back through onActivityResult into the helper and on to the purchase listener. Once
 * setup succeeds, the inventory is queried. The inventory listener reports owned products and the
 * subscription, and refreshDetails then loads SKU details on a background thread. close disposes
 * of the helper and sets it to null, and the helper callbacks check for null before acting.
 * Purchases reach the listener as JSON from convertPurchaseToJSON, with the Purchase object kept
 * for consume.
 */
package com.ralnotor.troposphere.utils.iab;

import android.content.Intent;
import android.text.TextUtils;

import com.ralnotor.troposphere.Defines;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class GooglePlayStore implements Store, ActivityResultHandler {

    private static final String TAG = "iab_ralnotor";

    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 1028185818;

    // The helper object
    private IabHelper mHelper;

    private StoreListener storeListener;

    /**
     * Set only after setup succeeds. Until then, setSkus and refreshInventory start no query, and
     * the setup callback runs the first one.
     */
    private boolean initialized;
    /**
     * SKUs whose details are loaded. Null means no details query; a list set before setup
     * completes is used by the setup callback.
     */
    private List<String> skus;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                if (storeListener != null) storeListener.setError("Inventory: " + result.getMessage());
                complain("Failed to query inventory: " + result);
                return;
            }
            boolean hadProduct = false;
            JSONObject subscription = null;
            // If several subscriptions are owned, only the last one iterated is reported. Every
            // other purchase goes to setProduct, with its Purchase kept for consume.
            for (Purchase p : inventory.getAllPurchases()) {
                JSONObject d = convertPurchaseToJSON(p);
                if (p.getItemType().equals(IabHelper.ITEM_TYPE_SUBS)) {
                    subscription = d;
                } else {
                    StoreFactory.PurchaseItem item = new StoreFactory.PurchaseItem(p.getSku(), d, p);
                    storeListener.setProduct(item);
                    hadProduct = true;
                }
            }
            // The subscription is reported even when null, so the listener learns there is none;
            // setProduct(null) likewise signals that no product is owned.
            if (storeListener != null) storeListener.setSubscription(null, subscription);
            if (!hadProduct && storeListener != null) storeListener.setProduct(null);
            // Details load only after ownership has been reported, and only once SKUs have been
            // given.
            if (skus != null) refreshDetails();
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Logger.log("Purchase finished: " + result + ", purchase: " + purchase, TAG);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                // A user cancellation or -1005 only posts the abandoned notification, so the
                // listener gets no error for these.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED ||
                        result.getResponse() == -1005) { // -1005 is treated as a cancelled purchase too
                    NotificationCenter.postNotification("mycme_store.purchase_abandoned");
                } else {
                    if (storeListener != null) storeListener.setError("Purchase: " + result.getMessage());
                    if (storeListener != null) storeListener.setPurchaseError(result.getMessage());
                }
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            } else if (storeListener != null) {
                JSONObject d = convertPurchaseToJSON(purchase);
                // Subscriptions go to setSubscription with their sku; other purchases go to
                // setProduct, wrapped with the Purchase for a later consume.
                if (purchase.getItemType().equals(IabHelper.ITEM_TYPE_SUBS)) {
                    storeListener.setSubscription(purchase.getSku(), d);
                } else {
                    if (storeListener != null) {
                        StoreFactory.PurchaseItem item = new StoreFactory.PurchaseItem(purchase.getSku(), d, purchase);
                        storeListener.setProduct(item);
                    }
                }
            }
        }
    };
    
    public GooglePlayStore() {
        // The key from rand must be ready before the helper is built.
        String base64EncodedPublicKey = rand();
        mHelper = new IabHelper(TroposphereActivity.getActivity(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(Utils.isLoggingEnabled());
        
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logger.log("Problem setting up in-app billing: " + result, TAG);
                    if (storeListener != null) storeListener.setError("Setup: " + result.getMessage());
                    return;
                }
                // Setup can finish after close has set the helper to null, and then no query
                // starts. The first query also asks for details of skus, which is still null if
                // setSkus has not run yet.
                if (mHelper == null) return;
                initialized = true;
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
            }
        });
        // Results under RC_REQUEST are routed to onActivityResult, which the purchase flow needs
        // in order to finish.
        TroposphereActivity.getActivity().addActivityResultHandler(RC_REQUEST, this);
    }

    public void close() {
        mHelper.dispose();
        // Callbacks still pending after this see a null helper and return early.
        mHelper = null;
    }

    public void consume(Object purchaseItem) {
        // The object must be the Purchase stored in the PurchaseItem given to setProduct; any
        // other type fails this cast.
        final Purchase p = (Purchase) purchaseItem;
        if (mHelper != null && !mHelper.mDisposed)
            mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (storeListener != null) {
                        if (result.isSuccess()) storeListener.onConsumeSuccess();
                        else storeListener.onConsumeFail(result.getMessage());
                    }
                }
            });
    }
    
    // Builds the public key by interleaving the two byte halves and Base64-encoding them
    private String rand() {
        byte[] a = Defines.DEV_TEST;
        byte[] b = Defines.RANDOM_SUB;
        byte[] c = new byte[a.length + b.length];
        // Bytes of a take the even positions and bytes of b the odd ones: with two bytes in each,
        // c becomes a0, b0, a1, b1.
        for (int i=0; i<a.length; i++) {
            c[i*2] = a[i];
            if (i<b.length) c[i*2+1] = b[i];
        }
        return Base64.encode(c);
    }
    
    // Purchase data is not checked locally; every purchase is accepted
    static boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    static void complain(final String message) {
        Logger.error("Error: " + message, TAG);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the helper, whatever its request code, as long as close has
        // not run.
        if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void buy(String sku, String spec) {
        if (mHelper != null) {
            // An empty string is sent as the extra token argument.
            String token = "";
            mHelper.launchPurchaseFlow(TroposphereActivity.getActivity(), sku, spec, RC_REQUEST,
                    mPurchaseFinishedListener, token);
        }
    }

    public void setSkus(List<String> skus) {
        this.skus = skus;
        // Before setup completes, only the list is stored; the setup callback uses it later.
        if (initialized && this.skus != null && !mHelper.mDisposed) mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
    }

    @Override
    public void refreshInventory() {
        // This query does not ask for SKU details; the inventory listener then calls
        // refreshDetails when SKUs are set.
        if (mHelper != null && initialized) mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    void refreshDetails() {
        new Thread() {
            @Override
            public void run() {
                // The field is read once, so a close that sets it to null cannot change the helper
                // between the check and its use.
                IabHelper helper = mHelper;
                if (skus != null && helper != null)
                    try {
                        // queryInventory blocks, which is why this runs on its own thread;
                        // setSkuDetails is therefore called from that thread, not the main one.
                        Inventory inv = helper.queryInventory(true, skus, skus);
                        JSONArray details = new JSONArray();
                        for (String s: skus) {
                            // SKUs the store returned no details for are left out of the array.
                            if (inv.hasDetails(s)) {
                                SkuDetails sd = inv.getSkuDetails(s);
                                JSONObject d = new JSONObject(
                                        "store_product_id", sd.getSku(),
                                        "product_id", sd.getSku(),
                                        "store_description", sd.getDescription(),
                                        "price", sd.getPrice(),
                                        "store_title", sd.getTitle(),
                                        "price_currency_code", sd.getPriceCurrencyCode(),
                                        "type", sd.getType()
                                );
                                details.add(d);
                            }
                        }
                        storeListener.setSkuDetails(details);
                    } catch (IabException e) {
                        // On failure the listener gets error text and no details.
                        if (storeListener != null) storeListener.setError("Details: " + e.toString());
                    }
            }
        }.start();
    }
    
    @Override
    public boolean isInitialized() {
        return initialized;
    }

    private JSONObject convertPurchaseToJSON(Purchase p) {
        // purchase_date is in seconds and start_date in milliseconds: a purchase time of 12345000
        // ms gives purchase_date 12345 and start_date 12345000.
        JSONObject d = new JSONObject(
                "product_id", p.getSku(),
                "purchase_date", p.getPurchaseTime() / 1000, //Android returns time in ms
                "transaction_id", p.getOrderId(),
                "start_date", p.getPurchaseTime(), //Android returns time in ms
                "token", p.getToken()
        );
        // Without an order id, part of the token is used as transaction id
        if (TextUtils.isEmpty(d.optString("transaction_id"))) d.put("transaction_id", p.getToken().substring(0, 40));

        // Only subscriptions get the is_active and is_external flags, the same fields
        // AmazonAppStore sends for its subscriptions.
        if (p.getItemType().equals(IabHelper.ITEM_TYPE_SUBS)) {
            d.put("is_active", true);
            d.put("is_external", false);
        }
        return d;
    }

    public void setStoreListener(StoreListener listener) {
        // Unlike the Amazon store, nothing held back is delivered when the listener is set.
        storeListener = listener;
    }
}
