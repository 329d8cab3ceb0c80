/*
 * A WebView that fills its parent's width, wraps its content height, turns off scrollbars and
 * zoom, and loads the given URL as soon as it is constructed. The settings are applied before
 * loadUrl, so the first load already uses them.
 */
package com.appnexus.oas.mobilesdk.ui.adview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView that loads the creative at the given URL
 */
public class XBannerVastView extends WebView {
    public XBannerVastView(Context context, String url) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        changeWebviewSetting();
        loadUrl(url);
    }

    private void changeWebviewSetting() {
        this.setHorizontalScrollBarEnabled(false);
        this.setHorizontalScrollbarOverlay(false);
        this.setVerticalScrollBarEnabled(false);
        this.setVerticalScrollbarOverlay(false);
        this.getSettings().setSupportZoom(false);
        // Overview mode starts the page zoomed out so its width fits the view.
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }
}
