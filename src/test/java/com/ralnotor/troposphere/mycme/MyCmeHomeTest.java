/*
 * Opens the MyCME home page with no user logged in. It checks that a featured course appears in
 * the rotator and that the latest-courses section lists one course but leaves out another.
 */
package com.ralnotor.troposphere.mycme;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** MyCME home without a user: featured courses in the rotator, the latest courses below, paid courses left out. */
@RunWith(RobolectricTestRunner.class)
public class MyCmeHomeTest {
	@Rule
	public Start app = new Start();

	@Test
	public void showsFeaturedAndLatestCourses() throws Exception {
		app.boot();
		app.step("url:http://live.config.example/app/4.2/mycme/home.json");
		String home = app.screen("home");
		assertTrue(home, home.contains("MyCmeHomeController") && home.contains("<small>Featured</small> <a href=\"http://live.config.example/app/4.2/mycme/courses/102/overview.json\">Chemotherapy Basics</a>"));
		// The course named in the negative check must not appear anywhere on the page.
		assertTrue(home, home.contains("<h2>Latest courses</h2>") && home.contains("Managing Hypertension") && !home.contains("Stroke Care Update"));
	}
}
