package com.ralnotor.troposphere.ads;

import android.view.View;
import android.view.ViewGroup;

import com.appnexus.oas.mobilesdk.ui.adview.XBannerImageView;
import com.appnexus.oas.mobilesdk.ui.adview.XBannerMraidView;
import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A page's meta.ad docks, at the largest size that fits, the image banner the ad server stand-in answers to the ad request; a placeholder answer docks none. */
@RunWith(RobolectricTestRunner.class)
public class XaxisAdsTest {
	@Rule
	public Start app = new Start();

	@Test
	public void dockedImageBannerFromTheAdServer() throws Exception {
		app.boot();
		app.step("url:http://live.config.example/app/4.2/content/ads/xaxis.json");
		View banner = null;
		for (int i = 0; i < 20 && banner == null; i++) {
			app.settle();
			banner = find(app.activity.getWindow().getDecorView(), XBannerImageView.class);
		}
		assertTrue(app.screen("xaxis"), banner != null);
		// of the page's sizes 320x50 and 728x90, the largest that fits the 320 dp wide screen
		View slot = banner.getParent() instanceof View ? (View) banner.getParent() : null;
		assertEquals(Utils.dp2px(320), slot.getLayoutParams().width);
		assertEquals(Utils.dp2px(50), slot.getLayoutParams().height);
		String requests = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XHttpConnectionManager")) {
			requests += item.msg + "\n";
		}
		assertTrue(requests, requests.contains("GET http://ads.example/demo/xaxis/x01?screen=phone&screen_orientation=portrait\n"));

		// placeholder markup over two lines is a failed load, and no banner shows
		app.step("url:http://live.config.example/app/4.2/content/ads/empty.json");
		View placeholder = null;
		for (int i = 0; i < 20 && placeholder == null; i++) {
			app.settle();
			placeholder = find(app.activity.getWindow().getDecorView(), XBannerMraidView.class);
		}
		String all = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XHttpConnectionManager")) {
			all += item.msg + "\n";
		}
		assertTrue(all, all.contains("GET http://ads.example/demo/empty/x01?") && placeholder == null);
	}

	static View find(View view, Class<?> type) {
		if (type.isInstance(view) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
