/*
 * Drives the booted app through two store URLs and checks the rendered screen text each time. The
 * first shows the product list with its credits line and buy link. The second opens the same store
 * with a PurchaseOptionsForActivity fragment for activity 999.
 */
package com.ralnotor.troposphere.mycme;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** MyCME store: the stand-in's products with the billing stand-in's prices, and the retry page for a course with no products. */
@RunWith(RobolectricTestRunner.class)
public class MyCmeStoreTest {
	private static final String STORE = "http://live.config.example/app/4.2/mycme/store.json";

	@Rule
	public Start app = new Start();

	@Test
	public void listsProductsAndOffersRetryWithoutProducts() throws Exception {
		app.boot();
		app.step("url:" + STORE);
		String store = app.screen("store");
		assertTrue(store, store.contains("MyCmeStoreController") && store.contains("Neurology Bundle (bundle) 2.00 Credits")
				&& store.contains("product_id=release.troposphere.ecomm.502\">Buy $0.99</a>"));
		app.step("url:" + STORE + "#PurchaseOptionsForActivity?activity_id=999");
		String none = app.screen("none");
		assertTrue(none, none.contains("No products are offered for this course.")
				&& none.contains("href=\"tropo://module/#PurchaseOptionsForActivity?activity_id=999\">Retry</a>"));
	}
}
