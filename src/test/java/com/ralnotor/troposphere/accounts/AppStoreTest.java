/*
 * Opens the store page and checks both products and their prices. It then checks that a purchase
 * subscribes only after the product is marked as paid through IabHelper.
 */
package com.ralnotor.troposphere.accounts;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.utils.iab.IabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
	private static final String STORE = "http://live.config.example/app/4.2/content/store.json";

	@Rule
	public Start app = new Start();

	@Test
	public void productsWithPricesAndOnlyAPaidPurchaseSubscribes() throws Exception {
		app.boot();
		app.step("url:" + STORE);
		String screen = app.screen("store");
		assertTrue(screen, screen.contains("demo_monthly: $0.99") && screen.contains("demo_lifetime: $0.99"));
		app.step("link:" + STORE + "#DoInAppPurchase?product_id=demo_monthly");
		screen = app.screen("unpaid");
		// A purchase of an item not marked as paid leaves the subscription inactive.
		assertTrue(screen, screen.contains("Subscription active: false"));
		// Marks demo_monthly as a paid subscription item; the same purchase link is then followed
		// again.
		IabHelper.setPaidForTests("demo_monthly", IabHelper.ITEM_TYPE_SUBS);
		app.step("link:" + STORE + "#DoInAppPurchase?product_id=demo_monthly");
		screen = app.screen("paid");
		assertTrue(screen, screen.contains("Subscription active: true"));
	}
}
