package com.appnexus.oas.mobilesdk.model;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.

import java.util.ArrayList;

public class LinearAdModel {
	private String skipOffset;
	private ArrayList<MediaFileModel> mediaFilesArrayList = new ArrayList<MediaFileModel>();
	private ArrayList<TrackingModel> trackingEventArrayList = new ArrayList<TrackingModel>();
	private ArrayList<VideoClickModel> videoClicksArrayList = new ArrayList<VideoClickModel>();

	public String getSkipOffset() {
		return skipOffset;
	}

	public void setSkipOffset(String skipOffset) {
		this.skipOffset = skipOffset;
	}

	public ArrayList<MediaFileModel> getMediaFilesArrayList() {
		return mediaFilesArrayList;
	}

	public ArrayList<TrackingModel> getTrackingEventArrayList() {
		return trackingEventArrayList;
	}

	public ArrayList<VideoClickModel> getVideoClicksArrayList() {
		return videoClicksArrayList;
	}

	/** One media file of the linear ad: its URL and its width in pixels. */
	public static class MediaFileModel {
		private String url;
		private int width;

		public MediaFileModel(String url, int width) {
			this.url = url;
			this.width = width;
		}

		public String getURL() {
			return url;
		}

		public int getWidth() {
			return width;
		}
	}
}
