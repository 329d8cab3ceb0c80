package com.ralnotor.troposphere.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ralnotor.troposphere.host.ShadowWebViewContent;
import com.ralnotor.troposphere.host.Start;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The house banner in the ad slot of a Tropo page, for a user without an active subscription: it is drawn, and a tap opens its target. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebViewContent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerAdTest {
	@Rule
	public Start app = new Start();

	@Test
	public void houseBannerShowsInTheSlotAndOpensItsTarget() throws Exception {
		// NATIVE graphics mode draws real pixels, so the pixel comparison below can work.
		app.boot();
		app.screen("home"); // drawn as the start command draws each screen: the page then loads before its first layout
		app.step("url:http://live.config.example/app/4.2/content/ads/tropo.json");
		ImageButton banner = banner(app, app.activity.getWindow().getDecorView());
		String tropo = app.screen("tropo");
		assertNotNull(tropo, banner);
		assertTrue(banner.getDrawable() != null);
		int[] at = new int[2];
		banner.getLocationOnScreen(at);
		// the window's PNG shows the banner's image at its middle
		byte[] png = Files.readAllBytes(Paths.get(tropo.substring(tropo.indexOf("png: ") + 5).trim()));
		Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
		Bitmap image = ((BitmapDrawable) banner.getDrawable()).getBitmap();
		// Compares the image's centre pixel with the window's pixel at the banner's centre. Hex
		// strings make a failure show both ARGB values.
		assertEquals(tropo, Integer.toHexString(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)),
				Integer.toHexString(shot.getPixel(at[0] + banner.getWidth() / 2, at[1] + banner.getHeight() / 2)));
		// Taps the banner's centre in screen coordinates, as found by getLocationOnScreen.
		app.step("tap:" + (at[0] + banner.getWidth() / 2) + "," + (at[1] + banner.getHeight() / 2));
		app.settle();
		String target = app.screen("target");
		assertTrue(target, target.contains("<h1>Offer</h1>"));
	}

	/** Settles until a house banner shows below view (in an ad slot); null if none does. */
	public static ImageButton banner(Start app, View view) {
		// Looks once before settling, then up to 20 more times.
		ImageButton banner = find(view);
		for (int i = 0; i < 20 && banner == null; i++) {
			app.settle();
			banner = find(view);
		}
		return banner;
	}

	private static ImageButton find(View view) {
		// Only a shown ImageButton whose direct parent is an AdContainer counts, so other image
		// buttons are never taken for the banner. The search is depth-first and the first match
		// wins.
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
