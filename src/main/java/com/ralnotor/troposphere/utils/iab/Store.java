package com.ralnotor.troposphere.utils.iab;

import java.util.List;

public interface Store {

    /**
     * Set the listener before calling setSkus, since implementations may report through it right
     * away.
     */
    void setStoreListener(StoreListener listener);

    void setSkus(List<String> skus);

    /**
     * spec is used as the item type by Google Play; the Amazon store ignores it.
     */
    void buy(String sku, String spec);

    void close();

    void refreshInventory();

    /*
    @param purchaseItem - system dependent thing representing the purchase, as passed to listener.setProduct
     */
    void consume(Object purchaseItem);

    boolean isInitialized();
}
