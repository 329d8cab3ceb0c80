/*
 * Opens the section leads page and checks its sections, lead rows and banner ad. It then pulls to
 * refresh and follows a section's more link to a page.
 */
package com.ralnotor.troposphere.content;

import android.support.v4.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.ads.BannerAdTest;
import com.ralnotor.troposphere.host.Start;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SectionLeadsTest {
	private static final String BASE = "http://live.config.example/app/4.2/";

	@Rule
	public Start app = new Start();

	@Test
	public void sectionsShowTheirLeadsRefreshAndTheMoreLinkJumps() throws Exception {
		app.boot();
		app.step("url:" + BASE + "content/leads.json");
		// Waits up to 50 settles for any view in the whole window that has the text Top stories.
		for (int i = 0; i < 50 && Start.withText(app.activity.getWindow().getDecorView(), "Top stories") == null; i++) {
			app.settle();
		}
		String screen = app.screen("leads");
		assertTrue(screen, screen.contains("SectionLeadsController") && screen.contains("text: Top stories")
				&& screen.contains("text: A lead with a thumbnail") && screen.contains("text: More top stories"));
		// The banner is looked for inside the section_leads list.
		assertTrue(app.screen("ad slot"), BannerAdTest.banner(app, app.find("section_leads")) != null);

		app.step("swipe:swipe_refresh_layout:down");
		// After the swipe step the spinner must have stopped, and the refreshed data shows Update
		// news.
		assertTrue(!((SwipeRefreshLayout) app.find("swipe_refresh_layout")).isRefreshing());
		assertTrue(app.screen("refreshed").contains("text: Update news"));

		app.step("tap:More top stories");
		screen = app.screen("more");
		assertTrue(screen, screen.contains("<h1>Page</h1>"));
	}
}
