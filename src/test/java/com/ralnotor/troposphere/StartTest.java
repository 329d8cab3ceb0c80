/*
 * Boots the app and walks a fixed route, checking after each step which controller and heading the
 * screen text shows.
 */
package com.ralnotor.troposphere;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The start, and the jumps between the first pages: an HTML page, a modal page, back and the current page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final String BASE = "http://live.config.example/app/4.2/";

	@Rule
	public Start app = new Start();

	@Test
	public void startShowsTheFirstPageAndLinksJumpBetweenPages() throws Exception {
		app.boot();
		String home = app.screen("boot");
		assertTrue(home, home.contains("TropoController") && home.contains("<h1>Home</h1>"));

		app.step("link:" + BASE + "content/modal/about.json");
		String modal = app.screen("modal");
		assertTrue(modal, modal.contains("ModalTropoController") && modal.contains("<h1>About</h1>"));
		app.step("back");
		String back = app.screen("back");
		// Going back must drop the modal controller from the screen, not just show Home under it.
		assertTrue(back, !back.contains("ModalTropoController") && back.contains("<h1>Home</h1>"));

		app.step("link:" + BASE + "content/page.html");
		String page = app.screen("page");
		assertTrue(page, page.contains("HtmlController") && page.contains("<h1>Page</h1>"));
		app.step("back");
		// The trailing newline makes this match the home URL exactly, not a longer URL that begins
		// with it.
		assertTrue(app.screen("back").contains("url: " + BASE + "content/home.json\n"));
		// Asking for the current history entry after back still shows Home, not the page left
		// behind.
		app.step("url:http://troposphere/history/current");
		assertTrue(app.screen("current").contains("<h1>Home</h1>"));
	}
}
