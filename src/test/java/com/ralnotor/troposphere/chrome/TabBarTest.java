package com.ralnotor.troposphere.chrome;

import android.view.Menu;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tab bar on a phone: tabs in the options menu, a tab jumps, the up arrow goes back, tabbar.hide_tab/show_tab. */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";
	private static final String MESSAGE = "http://troposphere/track_message?message=";

	@Rule
	public Start app = new Start();

	@Test
	public void tabsAreMenuItemsThatJumpAndHide() throws Exception {
		app.boot();
		app.step("link:" + BASE + "page.html");
		// tabs() joins the menu titles with single spaces.
		assertEquals("Home Chrome", tabs());
		app.step("menu:Chrome");
		assertTrue(app.screen("chrome").contains("url: " + BASE + "chrome/a.html\n"));
		// The up arrow of the action bar, which the menu step can't reach, goes back as BACK does.
		app.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The activity handles the item directly, so one settle lets the back navigation finish.
		app.settle();
		assertTrue(app.screen("up").contains("url: " + BASE + "page.html\n"));

		// The params are URL-encoded {"name":"home"}; hiding the tab removes it from the menu, and
		// show_tab puts it back in place.
		app.step("link:" + MESSAGE + "tabbar.hide_tab&params=%7B%22name%22%3A%22home%22%7D");
		assertEquals("Chrome", tabs());
		app.step("link:" + MESSAGE + "tabbar.show_tab&params=%7B%22name%22%3A%22home%22%7D");
		assertEquals("Home Chrome", tabs());

		app.step("menu:Home");
		assertTrue(app.screen("home").contains("url: " + BASE + "home.json\n"));
		app.step("link:" + BASE + "chrome/b.html");
		// Page B shows no tabs; tabs() returns an empty string for an empty menu.
		assertEquals("", tabs());
	}

	private String tabs() {
		Menu menu = shadowOf(app.activity).getOptionsMenu();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(i == 0 ? "" : " ").append(menu.getItem(i).getTitle());
		}
		return titles.toString();
	}
}
