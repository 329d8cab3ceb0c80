/*
 * Follows a link to a page that does not exist, then checks that the error page offers a Try again
 * link to that address and a back link, and that the back link returns to the page before it.
 */
package com.ralnotor.troposphere;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ErrorPageTest {
	private static final String BASE = "http://live.config.example/app/4.2/";

	@Rule
	public Start app = new Start();

	@Test
	public void missingPageShowsTheErrorPageWithTryAgainAndBack() throws Exception {
		app.boot();
		// A real page is opened first so the back link has a page to return to.
		app.step("link:" + BASE + "content/page.html");
		app.step("link:" + BASE + "content/missing.html");
		String screen = app.screen("missing");
		assertTrue(screen, screen.contains("ErrorController") && screen.contains("Page not found"));
		assertTrue(screen, screen.contains(BASE + "content/missing.html\">Try again") && screen.contains("http://troposphere/history/back"));
		app.step("link:http://troposphere/history/back");
		assertTrue(app.screen("back").contains("<h1>Page</h1>"));
	}
}
