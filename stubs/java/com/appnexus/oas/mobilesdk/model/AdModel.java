package com.appnexus.oas.mobilesdk.model;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.

import java.util.ArrayList;

public class AdModel {
	private ArrayList<String> impressionArrayList = new ArrayList<String>();

	public ArrayList<String> getImpressionArrayList() {
		return impressionArrayList;
	}
}
