// Stand-in for the Amazon In-App Purchasing SDK (v1): billing that answers unpaid.
// Every request is answered on the main looper: one user, the items asked for, no purchases; a
// purchase request fails unless a test called setPaidForTests with its SKU.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {
	private static final String USER_ID = "stand-in-user";

	private static BasePurchasingObserver observer;
	private static int lastRequestId;
	private static String paidSku;

	private PurchasingManager() {
	}

	/** For tests only: the SKU whose subscription counts as paid (null: none). */
	public static void setPaidForTests(String sku) {
		paidSku = sku;
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiateGetUserIdRequest() {
		final String id = nextRequestId();
		answer(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(id, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return id;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final String id = nextRequestId();
		final Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			// Every SKU comes back available, titled with itself, with an empty description and
			// price 0.99. The SDK returns each item's real data and reports unknown SKUs as
			// unavailable.
			items.put(sku, new Item(sku, sku, "", "0.99"));
		}
		answer(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(id, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items));
			}
		});
		return id;
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String id = nextRequestId();
		answer(new Runnable() {
			public void run() {
				if (sku.equals(paidSku)) {
					observer.onPurchaseResponse(new PurchaseResponse(id, USER_ID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, paidReceipt()));
				} else {
					observer.onPurchaseResponse(new PurchaseResponse(id, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
				}
			}
		});
		return id;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String id = nextRequestId();
		answer(new Runnable() {
			public void run() {
				// The offset is ignored; one response holds no receipt or the single paid one.
				Set<Receipt> receipts = paidSku == null ? Collections.<Receipt>emptySet() : Collections.singleton(paidReceipt());
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts));
			}
		});
		return id;
	}

	private static Receipt paidReceipt() {
		return new Receipt(paidSku, Item.ItemType.SUBSCRIPTION, new SubscriptionPeriod(new Date(), null));
	}

	private static synchronized String nextRequestId() {
		return "request-" + (++lastRequestId);
	}

	private static void answer(final Runnable response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (observer != null) {
					response.run();
				}
			}
		});
	}
}
