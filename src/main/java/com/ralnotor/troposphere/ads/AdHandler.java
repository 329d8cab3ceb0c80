/*
 * Creates, loads, refreshes and destroys ad views of one wrapper type from JSON ad descriptions,
 * sized by width.
 */
package com.ralnotor.troposphere.ads;

import org.jsonmap.JSONObject;

public interface AdHandler<T extends AdViewWrapper> {
    AdViewSize getBigAdSize();
    T getAdView(JSONObject ad, AdLoadListener listener, int width);
    void destroyAdView(T adView);
    void startLoad(T adView);
    void refreshAd(T adView,  JSONObject ad, AdLoadListener listener);
}
