package com.ralnotor.troposphere.ads;


import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertTrue;

/** With GoogleAds in the config in place of XAXISAds: on Wi-Fi the launch interstitial shows, and again on the next return after its close; a page's Google ad is a docked banner. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAdsTest {
	@Rule
	public Start app = new Start();

	@Test
	public void interstitialAtLaunchAndDockedBanner() throws Exception {
		// The property is set before boot, so the config is read with GoogleAds.
		System.setProperty("ads", "google");
		app.network("wifi");
		app.boot();
		String boot = app.screen("boot");
		assertTrue(boot, boot.contains("text: Interstitial ad"));
		app.step("back");
		String closed = app.screen("closed");
		assertTrue(closed, !closed.contains("text: Interstitial ad") && closed.contains("<h1>Home</h1>"));
		// Returning home after the interstitial was closed must show it again.
		app.step("home");
		String home = app.screen("home");
		assertTrue(home, home.contains("text: Interstitial ad"));
		app.step("back");

		app.step("url:http://live.config.example/app/4.2/content/ads/google.json");
		// The trailing newline makes "Ad" match a whole text line, not a longer text that starts
		// with it.
		String page = app.screenWith("text: Ad\n");
		assertTrue(page, page.contains("<h1>Google</h1>") && page.contains("text: Ad\n"));
	}
}
