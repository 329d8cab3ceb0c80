// Stand-in for the in-app billing v3 helper (IabHelper and its classes): lists the products asked
// for and answers unpaid, unless a test called IabHelper.setPaidForTests.
// Setup succeeds; answers arrive on the main looper; a purchase flow reports "user canceled".
package com.ralnotor.troposphere.utils.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final String TAG = "IabHelper";

	private static Purchase paidForTests;

	boolean mDisposed;
	private boolean debugLog;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The context and key are ignored here; the real helper uses the context to bind the billing
	 * service and the key to verify purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: makes the purchase of this SKU complete and the inventory hold it (null sku: nothing paid). */
	public static void setPaidForTests(String sku, String itemType) {
		paidForTests = sku == null ? null : new Purchase(itemType, sku, System.currentTimeMillis(), "test-order-" + sku, "test-token-" + sku + "-0123456789012345678901234567890123456789");
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("startSetup");
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * Only sets the flag; unlike the real helper, nothing is unbound and later calls do not throw.
	 */
	public void dispose() {
		mDisposed = true;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
		Inventory inventory = new Inventory();
		Purchase paid = paidForTests;
		if (paid != null) {
			inventory.addPurchase(paid);
		}
		if (querySkuDetails) {
			addDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
			addDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
		}
		logDebug("queryInventory: " + inventory.getAllPurchases().size() + " purchases");
		return inventory;
	}

	private void addDetails(Inventory inventory, String itemType, List<String> skus) {
		if (skus == null) return;
		for (String sku : skus) {
			if (!inventory.hasDetails(sku)) {
				// Details are made up from the SKU with a fixed "$0.99" price, whereas the real
				// helper asks Google Play for them.
				inventory.addSkuDetails(new SkuDetails(itemType, sku, sku, "", "$0.99", "USD"));
			}
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				Inventory inventory;
				try {
					inventory = queryInventory(querySkuDetails, moreSkus, null);
				} catch (IabException e) {
					listener.onQueryInventoryFinished(e.getResult(), null);
					return;
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void launchPurchaseFlow(Activity activity, final String sku, String itemType, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("launchPurchaseFlow " + sku + " (" + itemType + ")");
		handler.post(new Runnable() {
			public void run() {
				Purchase paid = paidForTests;
				if (paid != null && paid.getSku().equals(sku)) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), paid);
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
				}
			}
		});
	}

	/**
	 * Always false, unlike the real helper, which returns true for the request code of its own
	 * purchase flow and reports that purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				if (purchase == paidForTests) {
					paidForTests = null;
				}
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	private void logDebug(String msg) {
		if (debugLog) Log.d(TAG, msg);
	}
}
