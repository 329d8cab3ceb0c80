/*
 * Holds a creative's resource in four independent String slots: static, iframe and HTML resource
 * text plus creativeType. Nothing enforces that only one is set, or that any is, so readers must
 * check each for null and choose.
 */
package com.appnexus.oas.mobilesdk.model;

public class ResourceModel {

	private String staticResource,
	iFrameResource,
	htmlResource,
	creativeType;

	public String getStaticResource() {
		return staticResource;
	}

	public void setStaticResource(String staticResource) {
		this.staticResource = staticResource;
	}

	public String getiFrameResource() {
		return iFrameResource;
	}

	public void setiFrameResource(String iFrameResource) {
		this.iFrameResource = iFrameResource;
	}

	public String getHtmlResource() {
		return htmlResource;
	}

	public void setHtmlResource(String htmlResource) {
		this.htmlResource = htmlResource;
	}

	public String getCreativeType() {
		return creativeType;
	}

	public void setCreativeType(String creativeType) {
		this.creativeType = creativeType;
	}
}
