package com.appnexus.oas.mobilesdk.configuration;

import android.graphics.drawable.Drawable;

/**
 * Per-slot ad settings holder; every field starts at the default shown here and is changed only
 * through its setter.
 */
public class XAdSlotConfiguration {

	private boolean openInExternalBrowser = true;
	/**
	 * Stored as given with no range check; zero is the starting value.
	 */
	private double bannerRefreshInterval = 0;
	private boolean canShowCompanionAds = true;
	private boolean maintainAspectRatio = true;
	/**
	 * Starts null, so callers of the getter must handle no background being set.
	 */
	private Drawable backgroundImage;
	private boolean isScalable = true;
	/**
	 * Both flags default to false, matching the setter docs below.
	 */
	private boolean isCoppa = false;
	private boolean isRTB = false;
    
    
    public boolean isOpenInExternalBrowser() {
        return openInExternalBrowser;
    }
    
    /** 
     * Set to true to Open Url in External Browser, else it will be opened in In-App Browser 
     */
    public void setOpenInExternalBrowser(boolean openInBrowser) {
        this.openInExternalBrowser = openInBrowser;
    }
    
    public double getBannerRefreshInterval() {
        return bannerRefreshInterval;
    }
    
    /**
     * Sets the rate at which ads will be refreshed in XAdView. 
     */
    public void setBannerRefreshInterval(double bannerRefreshInterval) {
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    public boolean canShowCompanionAds() {
        return canShowCompanionAds;
    }
    
    /**
     * Whether or not to show companion ads
     */
    public void setCanShowCompanionAds(boolean canShowCompanionAds) {
        this.canShowCompanionAds = canShowCompanionAds;
    }
    
    public boolean isMaintainAspectRatio() {
        return maintainAspectRatio;
    }
    
    /**
     * Whether or not to maintain the aspect ratio for resizing the image.
     */
    public void setMaintainAspectRatio(boolean maintainAspectRatio) {
        this.maintainAspectRatio = maintainAspectRatio;
    }

    
    public Drawable getBackgroundImage() {
        return backgroundImage;
    }
    
	/**
	 * Place a Drawable as the background for the AppNexus SDK creatives if they
	 * support transparency. The dimensions of the background image should be
	 * atleast the size of the ad slot.
	 * 
	 * @param backgroundImage Drawable for the background image.
	 */
	public void setBackgroundImage(Drawable backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public boolean isScalable() {
	    return isScalable;
	}
	
	/**
	 * Whether or not to scale image/creative to be fit into the slot 
	 */
	public void setScalable(boolean isScalable) {
        this.isScalable = isScalable;
    }
	
	/**
	 * Whether or not the child ad has Coppa compliance.[Default false]
	 */
    public void setCOPPA(boolean isCoppa) {
        this.isCoppa = isCoppa;
    }
    
    public boolean getCOPPA() {
        return isCoppa;
    }
    
    public boolean isRTB() {
        return isRTB;
    }
    
    /**
     * Whether or not to support Real Time Bidding.[Default false]
     */
    public void setRTB(boolean isRTB) {
        this.isRTB = isRTB;
    }
}
