/*
 * Receives results from a Store: owned products and subscription, SKU details, errors, purchase
 * errors and the outcome of consume calls.
 */
package com.ralnotor.troposphere.utils.iab;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public interface StoreListener {
    void setProduct(StoreFactory.PurchaseItem item);

    void setSkuDetails(JSONArray details);

    void setSubscription(String sku, JSONObject data);

    void setError(String s);

    void setPurchaseError(String s);

    void onConsumeSuccess();

    void onConsumeFail(String reason);
}
