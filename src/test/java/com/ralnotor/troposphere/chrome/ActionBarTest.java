package com.ralnotor.troposphere.chrome;


import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The action bar on a tablet (where the tab bar is a side bar, so the options menu is the action bar's): the title,
 * the bookmark item, the instant search over the FAST index and "recently viewed"; a suggestion jumps.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";

	@Rule
	public Start app = new Start();

	@Test
	public void titleItemsSearchAndRecentlyViewed() throws Exception {
		// Tablet mode is set before boot; there the options menu belongs to the action bar.
		app.tablet();
		app.boot();
		app.step("link:" + BASE + "chrome/a.html");
		String a = app.screen("a");
		assertTrue(a, a.contains("text: Page A\n"));
		// The bookmark item appears some settles after the page loads.
		for (int i = 0; i < 20 && !menu().contains("Add bookmark"); i++) {
			app.settle();
		}
		assertTrue(menu(), menu().contains("Add bookmark"));

		app.step("menu:Search");
		app.step("text:search_view=heart");
		String found = app.screen("heart");
		// Suggestions must come in this order, each on its own line.
		assertTrue(found, found.contains("text: Heart rate\ntext: Aspirin and heart health\n"));
		app.step("tap:Heart rate");
		assertTrue(app.screen("b").contains("url: " + BASE + "chrome/b.html\n"));

		app.step("menu:Search");
		// An empty query lists the recently viewed pages instead of search results.
		app.step("text:search_view=");
		String recent = app.screen("recent");
		assertTrue(recent, recent.contains("text: RECENTLY VIEWED\ntext: Page A\n"));
		app.step("tap:Page A");
		app.step("menu:Search");
		app.step("text:search_view=");
		// After a second tap from the recently viewed list, the search must be closed and page A
		// shown.
		app.step("tap:Page A");
		String again = app.screen("a again");
		assertTrue(again, again.contains("url: " + BASE + "chrome/a.html\n") && !again.contains("RECENTLY VIEWED"));
	}

	/**
	 * Joins the item titles, each followed by '|', so a check can match one whole title.
	 */
	private String menu() {
		android.view.Menu menu = shadowOf(app.activity).getOptionsMenu();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(menu.getItem(i).getTitle()).append('|');
		}
		return titles.toString();
	}
}
