package com.appnexus.oas.mobilesdk.model;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.

public class TrackingModel {
	private String event;
	private String url;

	public TrackingModel(String event, String url) {
		this.event = event;
		this.url = url;
	}

	public String getEvent() {
		return event;
	}

	public String getURL() {
		return url;
	}
}
