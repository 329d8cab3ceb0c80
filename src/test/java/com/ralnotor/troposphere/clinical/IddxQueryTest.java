/*
 * Drives the iddx query screen through the Start rule: it selects two symptoms, compares match-all
 * (two diseases) with match-any (three, sorted by US cases), then opens one disease page.
 */
package com.ralnotor.troposphere.clinical;

import android.view.View;
import android.widget.ListView;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IddxQueryTest {
	private static final String BASE = "http://live.config.example/app/4.2/clinical/iddx/";

	@Rule
	public Start app = new Start();

	@Test
	public void criteriaNarrowTheDiseasesAndOneOpens() throws Exception {
		app.boot();
		app.step("link:" + BASE + "query.json");
		waitFor("sensitivity_high");
		app.step("click:sensitivity_high");
		row("category_list", "Signs and Symptoms");
		row("subcategory_list", "General");
		row("item_list", "Fever");
		row("item_list", "Cough");
		// The results button's label carries the count, so tapping it by text also checks that
		// Fever and Cough together match two diseases.
		app.step("tap:2 Results");
		String screen = app.screen("match all");
		assertTrue(screen, screen.contains("text: 2 Results\ntext: Anthrax\ntext: Q Fever\n"));
		app.step("back");
		app.step("click:match_any");
		app.step("tap:3 Results");
		app.step("click:us_sort");
		screen = app.screen("match any, by US cases");
		assertTrue(screen, screen.contains("text: 3 Results\ntext: Malaria\ntext: Q Fever\ntext: Anthrax\n"));
		row("results_pane", "Q Fever");
		screen = app.screen("disease");
		assertTrue(screen, screen.contains("url: " + BASE + "disease/4.html") && screen.contains("<h1>Q Fever</h1>"));
	}

	/**
	 * Tries app.find up to 21 times (i from 0 to 20) with a settle between tries, then rethrows
	 * the last IllegalArgumentException so the failure keeps find's own message.
	 */
	private View waitFor(String id) {
		for (int i = 0; ; i++) {
			try {
				return app.find(id);
			} catch (IllegalArgumentException e) {
				if (i == 20) {
					throw e;
				}
				app.settle();
			}
		}
	}

	/**
	 * Waits for the list, then settles up to 20 times until a row with the text shows; the tap is
	 * made even if the row never appears.
	 */
	private void row(String listId, String text) throws Exception {
		ListView list = (ListView) waitFor(listId);
		for (int i = 0; i < 20 && Start.withText(list, text) == null; i++) {
			app.settle();
		}
		app.step("tap:" + text);
	}
}
