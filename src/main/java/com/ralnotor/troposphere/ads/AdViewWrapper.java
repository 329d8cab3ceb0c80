package com.ralnotor.troposphere.ads;

import android.view.View;

/**
 * Holds an ad view together with the parameters its handler loads it with.
 */
public class AdViewWrapper<T extends View> {
    private final T adView;
    private Object[] params;

    public AdViewWrapper(T adView) {
        this.adView = adView;
    }

    public T getAdView() {
        return adView;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object... params) {
        this.params = params;
    }

    public void setVisibility(int visibility) {
        adView.setVisibility(visibility);
    }
}
