package com.appnexus.oas.mobilesdk;

/**
 * 
 * 
* This interface is used for detecting click time
 */
public interface IAdClickListener {
	/**
	 * 
	 * @param adView
	 */
	public void onBrowserOpen(XAdView adView);

	/**
	 * 
	 * @param adView
	 */
	public void onBrowserClose(XAdView adView);

	/**
	 * 
	 * @param adView
	 */
	public void onLeaveApplication(XAdView adView);

}
