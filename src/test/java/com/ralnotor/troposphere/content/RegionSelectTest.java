/*
 * On a first run the region picker appears at boot. Picking UK closes it, lands on home.json and
 * makes $region URLs load UK pages.
 */
package com.ralnotor.troposphere.content;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegionSelectTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";

	@Rule
	public Start app = new Start();

	@Test
	public void firstRunAsksForTheRegionAndTheChoiceRewritesRegionUrls() throws Exception {
		// Called before boot(), so this boot runs as a first run.
		app.firstRun();
		app.boot();
		String s = app.screen("boot");
		for (int i = 0; i < 10 && !s.contains("United Kingdom"); i++) {
			app.settle();
			s = app.screen("boot");
		}
		assertTrue(s, s.contains("RegionSelectController") && s.contains("United Kingdom"));

		app.step("link:" + BASE + "modal/region.json#RegionSelect?region=UK");
		s = app.screen("chosen");
		// The trailing \n pins the url line to exactly home.json.
		assertTrue(s, !s.contains("RegionSelectController") && s.contains("url: " + BASE + "home.json\n") && s.contains("<h1>Home</h1>"));

		// $region in the URL becomes the chosen region, UK.
		app.step("url:" + BASE + "$region/local.html");
		s = app.screen("local");
		assertTrue(s, s.contains("url: " + BASE + "UK/local.html") && s.contains("UK news"));
	}
}
