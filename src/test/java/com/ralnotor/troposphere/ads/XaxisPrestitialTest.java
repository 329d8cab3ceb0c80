package com.ralnotor.troposphere.ads;

import android.app.Dialog;

import com.appnexus.oas.mobilesdk.XInterstitialAdDialog;
import com.appnexus.oas.mobilesdk.ui.adview.XBannerImageView;
import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** On Wi-Fi the launch prestitial shows the ad server's image ad in the interstitial dialog. */
@RunWith(RobolectricTestRunner.class)
public class XaxisPrestitialTest {
	@Rule
	public Start app = new Start();

	@Test
	public void launchPrestitialOnWifi() throws Exception {
		Dialog dialog = bootOnWifi(app);
		assertTrue(app.screen("prestitial"), dialog instanceof XInterstitialAdDialog && dialog.isShowing()
				&& XaxisAdsTest.find(dialog.getWindow().getDecorView(), XBannerImageView.class) != null);
	}

	/** Boots the app on Wi-Fi and waits for the launch prestitial; the latest dialog. */
	static Dialog bootOnWifi(Start app) throws Exception {
		// The network is set before boot, because the launch prestitial shows only on Wi-Fi.
		app.network("wifi");
		app.boot();
		// Stops at 20 settles even without an interstitial. The latest dialog is returned either
		// way, so callers check its type.
		for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof XInterstitialAdDialog); i++) {
			app.settle();
		}
		return ShadowDialog.getLatestDialog();
	}
}
