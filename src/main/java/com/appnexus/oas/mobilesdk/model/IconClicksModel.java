/*
 * Groups an icon's click-through string with its list of IconClickTrackingModel; the list is kept
 * by reference as given, not copied, and stays null until set, so check it before iterating.
 */
package com.appnexus.oas.mobilesdk.model;

import java.util.ArrayList;

public class IconClicksModel {
	private String iconClickThrough;
	private ArrayList<IconClickTrackingModel> iconClickTrackingArrayList;

	public String getIconClickThrough() {
		return iconClickThrough;
	}

	public void setIconClickThrough(String iconClickThrough) {
		this.iconClickThrough = iconClickThrough;
	}

	public ArrayList<IconClickTrackingModel> getIconClickTrackingArrayList() {
		return iconClickTrackingArrayList;
	}

	public void setIconClickTrackingArrayList(
			ArrayList<IconClickTrackingModel> iconClickTrackingArrayList) {
		this.iconClickTrackingArrayList = iconClickTrackingArrayList;
	}

}
