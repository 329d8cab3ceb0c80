/*
 * Links the app to Amazon's in-app purchasing as a Store, with one shared instance made by
 * createInstance. Creating it registers it as the purchasing observer and starts a chain of
 * requests: the user id response starts a purchase updates request, and the receipts from that
 * request yield the current subscription. Each response is matched against the request id saved
 * when its request was made, and responses that do not match are ignored. Subscription data found
 * before a listener is set is kept and handed over by setStoreListener.
 */
package com.ralnotor.troposphere.utils.iab;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;

import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class AmazonAppStore extends BasePurchasingObserver implements Store {

    private static final String TAG = "amazon_appstore";
    /**
     * Request ids returned by PurchasingManager are compared with each response's id, so only the
     * answer to the latest request of each kind is handled.
     */
    private String purchaseUpdatesRequestId;
    private String itemDataRequestId;
    /**
     * Item details build up over responses until setSkus empties the array.
     */
    private final JSONArray details = new JSONArray();
    private String buyRequestId;
    private String userIdRequestId;
    private StoreListener storeListener;
    private String userId;
    /**
     * Holds subscription data that arrived while no listener was set, until setStoreListener
     * delivers it.
     */
    private JSONObject subscription; 
    /**
     * Set only by createInstance, so getInstance returns null until then; a second call replaces
     * the earlier object.
     */
    private static AmazonAppStore instance;

    private AmazonAppStore(Context context) {
        super(context);
        PurchasingManager.registerObserver(this);
        refreshInventory();
    }
    
    public static AmazonAppStore createInstance(Context context) {
        instance = new AmazonAppStore(context);
        return instance;
    }
    
    public static AmazonAppStore getInstance() {
        return instance;
    }

    public void refreshInventory() {
        userIdRequestId = PurchasingManager.initiateGetUserIdRequest();
    }

    public void setSkus(List<String> skus) {
        details.clear();
        // Passing null skus only clears the details. Duplicate skus merge in the set, so each is
        // requested once.
        if (skus != null) itemDataRequestId = PurchasingManager.initiateItemDataRequest(new HashSet<String>(skus));
    }

    public boolean isInitialized() {
        return true;
    }

    public void setStoreListener(StoreListener listener) {
        storeListener = listener;
        if (subscription != null) {
            // The cached subscription is delivered with a null sku and then dropped, so it is
            // handed over only once.
            storeListener.setSubscription(null, subscription);
            subscription = null;
        }
    }

    public void close() {
    }

    /**
     * The type argument is not used. Only the latest request id is kept, so only the response to
     * the most recent buy call is handled.
     */
    public void buy(String sku, String type) {
        buyRequestId = PurchasingManager.initiatePurchaseRequest(sku);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
        
        // A purchase counts only if it succeeded, belongs to the user from onGetUserIdResponse and
        // answers the latest buy call. While userId is still null, equals returns false, so no
        // response matches.
        if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL &&
                response.getUserId().equals(userId) &&
                response.getRequestId().equals(buyRequestId)) {
            
            final Receipt receipt = response.getReceipt();
            // Only subscription receipts are reported; other item types lead to no listener call.
            if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
                SubscriptionPeriod period = receipt.getSubscriptionPeriod();
                // A missing start or end date becomes -1, and end_date is added only for a
                // positive end time.
                long start = period.getStartDate() == null ? -1 : period.getStartDate().getTime();
                long end = period.getEndDate() == null ? -1 : period.getEndDate().getTime();
                JSONObject d = Utils.mapFromArray(
                        "is_active", true,
                        "is_external", false,
                        "start_date", start
                );
                if (end > 0) d.put("end_date", end);
                storeListener.setSubscription(receipt.getSku(), d);
            }

        }
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
        Logger.log("Got user: " + response, TAG);
        if (response.getRequestId().equals(userIdRequestId) &&
                response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            userId = response.getUserId();
            Logger.log("starting updates", TAG);
            purchaseUpdatesRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        }
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        Logger.log("got responses"+response, TAG);
        final ItemDataResponse.ItemDataRequestStatus status = response.getItemDataRequestStatus();

        switch(status) {
        case SUCCESSFUL:
        // Both success states share the same handling; SKUs the store could not find are simply
        // absent from the item data.
        case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
            if (response.getRequestId().equals(itemDataRequestId)) {
                final Map<String, Item> itemDataList = response.getItemData();

                /*
                 * Convert the item data into JSON details
                 * and pass them to the listener.
                 */
                for (final String key : itemDataList.keySet()) {
                    final Item sd = itemDataList.get(key);

                    // The device locale's currency symbol is appended to the price string: a price
                    // of "0.99" in a euro locale gives "0.99€".
                    JSONObject details = Utils.mapFromArray(
                        "product_id", sd.getSku(),
                        "description", sd.getDescription(),
                        "price", sd.getPrice() + Currency.getInstance(Locale.getDefault()).getSymbol(),
                        "title", sd.getTitle()
                    );
                    this.details.add(details);
                }
                // The listener gets the whole array, including entries from earlier responses
                // since the last setSkus.
                storeListener.setSkuDetails(this.details);
            }
        default:
            break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Logger.log("Purchase updated: "+response, TAG);
        final PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = response.getPurchaseUpdatesRequestStatus();

        if (status == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL && response.getRequestId().equals(purchaseUpdatesRequestId)) {
            final Set<Receipt> receipts = response.getReceipts();
            // Reset so that the result reflects only this response. With several subscription
            // receipts, the last one iterated wins; with none, the value stays null.
            subscription = null;
            for (final Receipt r : receipts) {
                    if (r.getItemType() == Item.ItemType.SUBSCRIPTION) {
                    SubscriptionPeriod period = r.getSubscriptionPeriod();
                    long start = period.getStartDate() == null ? -1 : period.getStartDate().getTime();
                    long end = period.getEndDate() == null ? -1 : period.getEndDate().getTime();
                    subscription = Utils.mapFromArray(
                            "is_active", true,
                            "is_external", false,
                            "start_date", start
                    );
                    if (end > 0) subscription.put("end_date", end);
                }
            }
            // Without a listener, the value stays in subscription for setStoreListener to deliver
            // later.
            if (storeListener != null) {
                storeListener.setSubscription(null, subscription);
                subscription = null;
            }
        }
    }

    @Override
    public void consume(Object purchaseItem) {
    }
}
