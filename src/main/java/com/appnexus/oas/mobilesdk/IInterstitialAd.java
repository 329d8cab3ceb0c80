package com.appnexus.oas.mobilesdk;

/**
 * 
 * 
* This interface is used for detecting when the interstitial ad is closed
 */
public interface IInterstitialAd {
	/**
	 * Called when the interstitial ad is closed
	 */
	public void onInterstitialAdClose();

}
