package com.ralnotor.troposphere.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ralnotor.troposphere.host.ShadowWebViewContent;
import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The house banner in the ad slot of a Tropo page, for a user without an active subscription; a tap opens its target. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebViewContent.class)
public class BannerAdTest {
	@Rule
	public Start app = new Start();

	@Test
	public void houseBannerShowsInTheSlotAndOpensItsTarget() throws Exception {
		app.boot();
		app.step("url:http://live.config.example/app/4.2/content/ads/tropo.json");
		ImageButton banner = banner(app, app.activity.getWindow().getDecorView());
		assertNotNull(app.screen("tropo"), banner);
		assertTrue(banner.getDrawable() != null);
		int[] at = new int[2];
		banner.getLocationOnScreen(at);
		app.step("tap:" + (at[0] + banner.getWidth() / 2) + "," + (at[1] + banner.getHeight() / 2));
		app.settle();
		String target = app.screen("target");
		assertTrue(target, target.contains("<h1>Offer</h1>"));
	}

	/** Settles until a house banner shows below view (in an ad slot); null if none does. */
	public static ImageButton banner(Start app, View view) {
		ImageButton banner = find(view);
		for (int i = 0; i < 20 && banner == null; i++) {
			app.settle();
			banner = find(view);
		}
		return banner;
	}

	private static ImageButton find(View view) {
		if (view instanceof ImageButton && view.isShown() && view.getParent() instanceof com.ralnotor.troposphere.views.AdContainer) {
			return (ImageButton) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageButton found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
