/*
 * Chooses the Store for the device: the existing Amazon instance on Amazon devices, otherwise a
 * new Google Play store, and then attaches the listener and SKUs. PurchaseItem carries one
 * purchase as a sku, its JSON data and the store's own purchase object for consume.
 */
package com.ralnotor.troposphere.utils.iab;

import com.ralnotor.troposphere.utils.Utils;

import java.util.List;

import org.jsonmap.JSONObject;

public class StoreFactory {

    private StoreFactory() {}
    
    public static Store createStore(StoreListener listener, List<String> skus) {
        return createStore(listener, skus, true);
    }

    public static class PurchaseItem {
        public Object purchaseItem;
        public String sku;
        public JSONObject product;

        public PurchaseItem(String sku, JSONObject product, Object purchaseItem) {
            this.purchaseItem = purchaseItem;
            this.sku = sku;
            this.product = product;
        }

        @Override
        public String toString() {
            return String.format("PurchaseItem: %s -> %s", sku, product);
        }
    }

    public static Store createStore(StoreListener listener, List<String> skus, boolean expectSub) {
        Store store;
        try {
            if (Utils.isAmazonDevice()) {
                // On Amazon, the result is null when expectSub is false or createInstance has not
                // run. Any exception while choosing or creating a store also gives null.
                if (!expectSub) return null;
                store = AmazonAppStore.getInstance();
                if (store == null) return null;
            } else {
                store = new GooglePlayStore();
            }
        } catch (Exception e) {
            return null;
        }
        // The listener is set before the SKUs, so responses triggered by setSkus find it in place.
        store.setStoreListener(listener);
        store.setSkus(skus);
        return store;
    }
}
