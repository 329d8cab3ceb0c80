// Stand-in for the Amazon In-App Purchasing SDK (v1): billing that answers unpaid.
package com.amazon.inapp.purchasing;

public final class Item {

	/**
	 * Only SUBSCRIPTION here; the SDK also defines CONSUMABLE and ENTITLED.
	 */
	public enum ItemType {
		SUBSCRIPTION
	}

	private final String sku;
	private final String title;
	private final String description;
	private final String price;

	Item(String sku, String title, String description, String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
