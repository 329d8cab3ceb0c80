package com.ralnotor.troposphere.ads;

import android.app.Dialog;

import com.appnexus.oas.mobilesdk.XInterstitialAdDialog;
import com.appnexus.oas.mobilesdk.ui.adview.XVideoView;
import com.ralnotor.troposphere.host.ShadowVideoPlayback;
import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.server.TrackingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		// Set before boot, so the launch prestitial comes from the ad server's video page.
		System.setProperty("prestitial", "demo/video");
		Dialog dialog = XaxisPrestitialTest.bootOnWifi(app);
		assertTrue(app.screen("prestitial"), dialog instanceof XInterstitialAdDialog && dialog.isShowing()
				&& XaxisAdsTest.find(dialog.getWindow().getDecorView(), XVideoView.class) != null);
		// Full screen must switch the control's label to "Exit full screen".
		app.step("tap:Full screen");
		assertTrue(app.screen("full screen"), app.screen("full screen").contains("Exit full screen"));
		// Keeps settling, up to 40 times, until the dialog has closed and "complete" has been
		// tracked; either one alone does not stop the loop.
		for (int i = 0; i < 40 && (dialog.isShowing() || !TrackingService.TRACKED.contains("complete")); i++) {
			app.settle();
		}
		// containsAll checks only that each event arrived, not their order or how many times.
		assertTrue(TrackingService.TRACKED.toString(), TrackingService.TRACKED.containsAll(
				Arrays.asList("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete")));
		assertFalse(app.screen("closed"), dialog.isShowing());
	}
}
