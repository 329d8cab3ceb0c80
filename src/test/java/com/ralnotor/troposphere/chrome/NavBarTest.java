package com.ralnotor.troposphere.chrome;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The nav bar: the title from the page's meta, the back button, the nav_bar.set_title and set_right_button messages (a tap on its button). */
@RunWith(RobolectricTestRunner.class)
public class NavBarTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";
	private static final String MESSAGE = "http://troposphere/track_message?message=";

	@Rule
	public Start app = new Start();

	@Test
	public void titleBackAndRightButtonFollowThePageAndItsMessages() throws Exception {
		app.boot();
		app.step("link:" + BASE + "chrome/a.html");
		String a = app.screen("a");
		// The page title from meta comes first, then the back button.
		assertTrue(a, a.contains("text: Page A\ntext: Back\n"));
		assertTrue(app.find("right").isShown());

		app.step("link:" + BASE + "chrome/b.html");
		app.step("link:" + MESSAGE + "nav_bar.set_title&params=%7B%22title%22%3A%22Titled%22%7D");
		// The params are URL-encoded {"title":"Results","url":".../content/chrome/a.html"}.
		app.step("link:" + MESSAGE + "nav_bar.set_right_button&params=%7B%22title%22%3A%22Results%22%2C%22url%22%3A%22"
				+ "http%3A%2F%2Flive.config.example%2Fapp%2F4.2%2Fcontent%2Fchrome%2Fa.html%22%7D");
		String b = app.screen("b");
		// After both messages the bar reads Back, Results, Titled, in that order.
		assertTrue(b, b.contains("text: Back\ntext: Results\ntext: Titled\n"));

		// The right button opens the url set by the message. It stays shown on page A.
		app.step("click:right");
		assertTrue(app.screen("right").contains("url: " + BASE + "chrome/a.html\n"));
		assertTrue(app.find("right").isShown());
		// The left button goes back to page B.
		app.step("click:left");
		assertTrue(app.screen("left").contains("url: " + BASE + "chrome/b.html\n"));
		// the bar's item of page B again, reused: a tap on the button set by the message opens its url
		app.step("link:" + MESSAGE + "nav_bar.set_right_button&params=%7B%22title%22%3A%22Results%22%2C%22url%22%3A%22"
				+ "http%3A%2F%2Flive.config.example%2Fapp%2F4.2%2Fcontent%2Fhome.json%22%7D");
		// Tapping the title text must open home.json, the url set by the latest message.
		app.step("tap:Results");
		String tapped = app.screen("tap");
		assertTrue(tapped, tapped.contains("url: " + BASE + "home.json\n"));
	}
}
