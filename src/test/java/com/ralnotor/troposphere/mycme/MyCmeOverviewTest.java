/*
 * Opens a course overview from the home page and checks its title, expiry text and Bookmark link.
 * It toggles the bookmark twice, and the link label must flip each time.
 */
package com.ralnotor.troposphere.mycme;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** A course overview from the home page, and its bookmark toggled on and off again. */
@RunWith(RobolectricTestRunner.class)
public class MyCmeOverviewTest {
	@Rule
	public Start app = new Start();

	@Test
	public void showsTheCourseAndTogglesItsBookmark() throws Exception {
		app.boot();
		app.step("url:http://live.config.example/app/4.2/mycme/home.json");
		app.step("link:http://live.config.example/app/4.2/mycme/courses/101/overview.json");
		String overview = app.screen("overview");
		// The expiry text is part of what the overview renders from the course data.
		assertTrue(overview, overview.contains("MyCmeOverviewController") && overview.contains("<h1>Managing Hypertension</h1>")
				&& overview.contains("expires May 18, 2033") && overview.contains(">Bookmark</a>"));
		// The toggle is a module link handled in place, so the same overview screen is read again
		// after each tap.
		app.step("link:http://module/#ToggleBookmark");
		assertTrue(app.screen("bookmarked").contains(">Remove bookmark</a>"));
		app.step("link:http://module/#ToggleBookmark");
		assertTrue(app.screen("unbookmarked").contains(">Bookmark</a>"));
	}
}
