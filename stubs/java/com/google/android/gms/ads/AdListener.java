// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): the listener of an ad view.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's class, this has no onAdOpened or onAdClosed.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
