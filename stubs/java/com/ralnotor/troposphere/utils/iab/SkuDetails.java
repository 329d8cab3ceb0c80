// Stand-in for the in-app billing v3 helper (IabHelper and its classes): lists the products asked
// for and answers unpaid, unless a test called IabHelper.setPaidForTests.
package com.ralnotor.troposphere.utils.iab;

public class SkuDetails {
	private final String type;
	private final String sku;
	private final String title;
	private final String description;
	private final String price;
	private final String priceCurrencyCode;

	SkuDetails(String type, String sku, String title, String description, String price, String priceCurrencyCode) {
		this.type = type;
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
		this.priceCurrencyCode = priceCurrencyCode;
	}

	public String getType() {
		return type;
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

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
}
