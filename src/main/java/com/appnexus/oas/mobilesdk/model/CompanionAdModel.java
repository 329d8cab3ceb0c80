/*
 * Holds one companion ad's parsed data: twelve string attributes, one ResourceModel, a
 * click-through URL and two tracking lists. Sizes such as width and expandedHeight are kept as
 * text, and every field starts null.
 */
package com.appnexus.oas.mobilesdk.model;

import java.util.ArrayList;

public class CompanionAdModel {
	/**
	 * xmlEncoded is held as a String, not a boolean, so any check of it compares text.
	 */
	private String	id,
					width,
					height,
					assetWidth,
					assetHeight,
					expandedWidth,
					expandedHeight,
					apiFramework,
					adSlotId,
					adParameters,
					xmlEncoded,
                    altText;
	/**
	 * Null until set; callers must check it before reading its resource strings.
	 */
	private ResourceModel resource;
	private String companionClickThroughURL;
	/**
	 * Both lists are stored by reference without copying, so the getters return the caller's own
	 * list and changes on either side are shared; they stay null rather than empty until set, so
	 * iterate only after a null check.
	 */
	private ArrayList<CompanionClickTrackingModel> companionClickTrackingArrayList;
	private ArrayList<TrackingModel> trackingArrayList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getAssetWidth() {
		return assetWidth;
	}

	public void setAssetWidth(String assetWidth) {
		this.assetWidth = assetWidth;
	}

	public String getAssetHeight() {
		return assetHeight;
	}

	public void setAssetHeight(String assetHeight) {
		this.assetHeight = assetHeight;
	}

	public String getExpandedWidth() {
		return expandedWidth;
	}

	public void setExpandedWidth(String expandedWidth) {
		this.expandedWidth = expandedWidth;
	}

	public String getExpandedHeight() {
		return expandedHeight;
	}

	public void setExpandedHeight(String expandedHeight) {
		this.expandedHeight = expandedHeight;
	}

	public String getApiFramework() {
		return apiFramework;
	}

	public void setApiFramework(String apiFramework) {
		this.apiFramework = apiFramework;
	}

	public String getAdSlotId() {
		return adSlotId;
	}

	public void setAdSlotId(String adSlotId) {
		this.adSlotId = adSlotId;
	}

	public ResourceModel getResource() {
		return resource;
	}

	public void setResource(ResourceModel resource) {
		this.resource = resource;
	}

	public String getAdParameters() {
		return adParameters;
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}

	public String getXmlEncoded() {
		return xmlEncoded;
	}

	public void setXmlEncoded(String xmlEncoded) {
		this.xmlEncoded = xmlEncoded;
	}

	public String getAltText() {
        return altText;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    /**
     * Accessors for companionClickThroughURL use the Campanion spelling; callers must use those
     * names.
     */
    public String getCampanionClickThroughURL() {
		return companionClickThroughURL;
	}

	public void setCampanionClickThroughURL(String companionClickThroughURL) {
		this.companionClickThroughURL = companionClickThroughURL;
	}

	public ArrayList<CompanionClickTrackingModel> getCompanionClickTrackingArrayList() {
		return companionClickTrackingArrayList;
	}

	public void setCompanionClickTrackingArrayList(
			ArrayList<CompanionClickTrackingModel> companionClickTrackingArrayList) {
		this.companionClickTrackingArrayList = companionClickTrackingArrayList;
	}

	public ArrayList<TrackingModel> getTrackingArrayList() {
		return trackingArrayList;
	}

	public void setTrackingArrayList(
			ArrayList<TrackingModel> trackingArrayList) {
		this.trackingArrayList = trackingArrayList;
	}


}
