package com.appnexus.oas.mobilesdk;

import android.view.View;
import android.webkit.WebView;

import com.appnexus.oas.mobilesdk.errorhandler.XAdException;

/**
 * 
 * This interface is to be used by the publisher for listening to banner ads.
 * Main supported events are frr receipt of first ad after loading banner or an
 * interstitial and getting an error during the process
 * 
 * 
 */
public interface IReceiveAd {

	/**
	 * Callback method for receiving a banner or interstitial ad successfully
	 * Gets called when the first banner or interstitial image ad is loaded. Not
	 * called when a refresh occurs.
	 */

	public void xAdLoaded(View view);

	/**
	 * 
	 * @param view
	 * @param contentString
	 * @param webView
	 * @return
	 */
	public boolean xAdShouldDisplay(View view, WebView webView, String contentString);

	/**
	 * Callback method for receiving a banner or interstitial ad Failed
	 * 
	 * @param view
	 * @param xAdError
	 */

	public void xAdFailed(View view, XAdException xAdError);

}
