/*
 * Adds drugs through the autocomplete, deletes one and adds it again, then follows the interaction
 * button to a results page and on to one interaction's detail page.
 */
package com.ralnotor.troposphere.clinical;


import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InteractionsTest {
	private static final String BASE = "http://live.config.example/app/4.2/clinical/inx/index.json";

	@Rule
	public Start app = new Start();

	@Test
	public void drugsAddedThroughTheAutocompleteShowTheirInteractionsByClass() throws Exception {
		app.boot();
		app.step("link:" + BASE);
		pick("ibu", "IBUPROFEN");
		app.step("click:delete");
		pick("ibu", "IBUPROFEN");
		// A single drug is enough to enable result_button and show Clear all.
		assertTrue(app.screen("added again"), app.find("result_button").isEnabled() && app.screen("added again").contains("text: Clear all"));
		pick("asp", "ASPIRIN");
		String screen = app.screenWith("View 1 interaction");
		// Aspirin is listed before Ibuprofen although Ibuprofen was picked first.
		assertTrue(screen, screen.contains("text: Aspirin\ntext: Ibuprofen\n"));
		app.step("tap:View 1 interaction");
		screen = app.screenWith("Moderate");
		// The names parameter keeps that same order, joined by an encoded pipe (%7C).
		assertTrue(screen, screen.contains("url: " + BASE + "#SearchInteractions?names=Aspirin%7CIbuprofen"));
		assertTrue(screen, screen.contains("<h3>Moderate</h3>\n<p><a href=\"tropo://#ViewInteraction?id=7&drug1=Aspirin&drug2=Ibuprofen\">Aspirin + Ibuprofen</a>"));
		// The page must carry the trade names and no Contraindicated section.
		assertTrue(screen, screen.contains("Aspirin trade name: Bayer") && !screen.contains("Contraindicated"));
		app.step("link:tropo://#ViewInteraction?id=7&drug1=Aspirin&drug2=Ibuprofen");
		screen = app.screenWith("weaken");
		assertTrue(screen, screen.contains("<h2>Aspirin + Ibuprofen</h2>\n<h3>Moderate</h3>"));
	}

	/**
	 * Asserts the suggestion is on screen before tapping it, so a missing suggestion fails with
	 * the screen dump as its message.
	 */
	private void pick(String typed, String suggestion) throws Exception {
		app.step("text:searchView=" + typed);
		String screen = app.screen("typed " + typed);
		assertTrue(screen, screen.contains("text: " + suggestion));
		app.step("tap:" + suggestion);
	}
}
