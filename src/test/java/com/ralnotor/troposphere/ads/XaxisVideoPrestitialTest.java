package com.ralnotor.troposphere.ads;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.appnexus.oas.mobilesdk.XInterstitialAdDialog;
import com.appnexus.oas.mobilesdk.ui.adview.XVideoView;
import com.ralnotor.troposphere.host.ShadowVideoPlayback;
import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.server.TrackingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the config's prestitial at the ad server's video page (-Dprestitial=demo/video): the launch prestitial is a
 * VAST ad, whose video plays in the interstitial dialog to its end; the ad server receives its impression and video
 * events; the dialog closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVideoPlayback.class)
public class XaxisVideoPrestitialTest {
	@Rule
	public Start app = new Start();

	@Test
	public void vastPrestitialPlaysToItsEnd() throws Exception {
		System.setProperty("prestitial", "demo/video");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.boot();
		for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof XInterstitialAdDialog); i++) {
			app.settle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(app.screen("prestitial"), dialog instanceof XInterstitialAdDialog && dialog.isShowing()
				&& XaxisAdsTest.find(dialog.getWindow().getDecorView(), XVideoView.class) != null);
		for (int i = 0; i < 40 && (dialog.isShowing() || !TrackingService.TRACKED.contains("complete")); i++) {
			app.settle();
		}
		assertTrue(TrackingService.TRACKED.toString(), TrackingService.TRACKED.containsAll(
				Arrays.asList("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete")));
		assertFalse(app.screen("closed"), dialog.isShowing());
	}
}
