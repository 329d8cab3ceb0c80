package com.appnexus.oas.mobilesdk;

/**
 * 
 * This interface is to be used by the publisher for listening to banner ads
 * 
 * 
 */
public interface IBannerAd {

	/**
	 * This callback method is sent when the banner is about to expand
	 * 
	 */
	public void onBannerAdExpand(XAdView adView);

	/**
	 * This Callback method is sent when the banner is about to be resized
	 * 
	 * @param height
	 *            The new height of the banner
	 * @param width
	 *            The new width of the banner
	 */
	public void onBannerResize(int height, int width);

	/**
	 * This callback method is sent whenever the close action on the expanded
	 * banner or the interstitial is performed
	 * 
	 */
	public void onBannerClosed();
}
