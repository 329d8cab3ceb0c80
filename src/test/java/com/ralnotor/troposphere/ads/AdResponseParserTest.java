/*
 * Feeds two stored ad-server responses straight to the ad SDK's XJSONResponseParser, with no app
 * boot, and reads the ad models listed under the "response" key of its result. The image response
 * must give one image/png ad with its file and click URLs, and the MRAID response a text/html ad.
 */
package com.ralnotor.troposphere.ads;

import com.appnexus.oas.mobilesdk.adcontroller.responseparser.XJSONResponseParser;
import com.appnexus.oas.mobilesdk.model.AdJsonModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** XJSONResponseParser on the ad server stand-in's documents (no app boot). */
@RunWith(RobolectricTestRunner.class)
public class AdResponseParserTest {

	@Test
	public void responseParserReadsTheAdServerDocuments() throws Exception {
		// The path is relative to the directory the tests run in. The result map's "response"
		// entry is cast unchecked to a list of ad models.
		ArrayList<AdJsonModel> image = (ArrayList<AdJsonModel>) XJSONResponseParser.getInstance()
				.parse(new FileInputStream("stubs/content/ads.example/demo/xaxis/x01"), 3).get("response");
		assertEquals(1, image.size());
		assertEquals("image/png", image.get(0).getAdType());
		assertEquals("http://ads.example/img/banner.png", image.get(0).getFileUrl());
		assertEquals("http://live.config.example/app/4.2/content/ads/target.json", image.get(0).getClkUrl());
		AdJsonModel mraid = ((ArrayList<AdJsonModel>) XJSONResponseParser.getInstance()
				.parse(new FileInputStream("stubs/content/ads.example/demo/mraid/x01"), 3).get("response")).get(0);
		assertEquals("text/html", mraid.getAdType());
		// The text/html ad has no file URL, and its height comes back as the string "50", not a
		// number.
		assertNull(mraid.getFileUrl());
		assertEquals("50", mraid.getH());
	}
}
