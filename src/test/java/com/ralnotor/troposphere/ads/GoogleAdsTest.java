package com.ralnotor.troposphere.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.server.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With GoogleAds in the config in place of XAXISAds: on Wi-Fi the launch interstitial shows; a page's Google ad is a docked banner. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAdsTest {
	private static final String CONFIG = "/app/4.2/config/config.json";

	@Rule
	public Start app = new Start();

	@Test
	public void interstitialAtLaunchAndDockedBanner() throws Exception {
		String config = new String(Files.readAllBytes(Paths.get("stubs/content/live.config.example" + CONFIG)), "UTF-8");
		ContentServer.replace(CONFIG, config.replaceFirst("\\{\"class_name\": \"XAXISAds\".*\\},", "{\"class_name\": \"GoogleAds\", "
				+ "\"ad_unit_prefix\": \"/6499/example/\", \"prestitial\": {\"ad_unit\": \"/6499/example/interstitial\"}},").getBytes("UTF-8"));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.boot();
		String boot = app.screen("boot");
		assertTrue(boot, boot.contains("text: Interstitial ad"));
		app.step("back");

		app.step("url:http://live.config.example/app/4.2/content/ads/google.json");
		String page = app.screenWith("text: Ad\n");
		assertTrue(page, page.contains("<h1>Google</h1>") && page.contains("text: Ad\n"));
	}
}
