package com.appnexus.oas.mobilesdk.ui.custom;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.
// Shows the page of the "landingPageUrl" extra in a WebView.

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XInAppBrowser extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = createWebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("landingPageUrl"));
	}

	static WebView createWebView(Activity activity) {
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		return webView;
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
