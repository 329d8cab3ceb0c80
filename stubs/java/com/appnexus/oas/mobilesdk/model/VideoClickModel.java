package com.appnexus.oas.mobilesdk.model;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.

public class VideoClickModel {
	private String clickThroughURL;

	public VideoClickModel(String clickThroughURL) {
		this.clickThroughURL = clickThroughURL;
	}

	public String getClickThroughURL() {
		return clickThroughURL;
	}
}
