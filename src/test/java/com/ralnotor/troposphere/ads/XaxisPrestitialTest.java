package com.ralnotor.troposphere.ads;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.appnexus.oas.mobilesdk.XInterstitialAdDialog;
import com.appnexus.oas.mobilesdk.ui.adview.XBannerImageView;
import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.boot();
		for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof XInterstitialAdDialog); i++) {
			app.settle();
		}
		return ShadowDialog.getLatestDialog();
	}
}
