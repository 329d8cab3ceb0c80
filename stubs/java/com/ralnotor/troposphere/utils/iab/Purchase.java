// Stand-in for the in-app billing v3 helper (IabHelper and its classes): lists the products asked
// for and answers unpaid, unless a test called IabHelper.setPaidForTests.
package com.ralnotor.troposphere.utils.iab;

public class Purchase {
	private final String itemType;
	private final String sku;
	private final long purchaseTime;
	private final String orderId;
	private final String token;

	Purchase(String itemType, String sku, long purchaseTime, String orderId, String token) {
		this.itemType = itemType;
		this.sku = sku;
		this.purchaseTime = purchaseTime;
		this.orderId = orderId;
		this.token = token;
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase(" + itemType + ", " + sku + ", " + orderId + ")";
	}
}
