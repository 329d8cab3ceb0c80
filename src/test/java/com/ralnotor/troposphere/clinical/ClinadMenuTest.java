/*
 * Drives the clinical menu through the MENU key. The menu shows its title and an update status,
 * and typing fe into its search offers fever. The fever results are grouped under DISEASES, and
 * Show more expands the group to a third hit that opens its page. A last pass closes the menu
 * mid-search and goes back.
 */
package com.ralnotor.troposphere.clinical;


import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClinadMenuTest {
	private static final String BASE = "http://live.config.example/app/4.2/clinical/";

	@Rule
	public Start app = new Start();

	@Test
	public void menuKeyOpensTheMenuWhoseSearchGroupsHitsBySection() throws Exception {
		app.boot();
		app.step("key:MENU");
		String screen = app.screen("menu");
		assertTrue(screen, screen.contains("ClinadMenuController") && screen.contains("text: Clinical tools")
				&& screen.matches("(?s).*text: (Last updated|Checking for updates|Downloading|Processing).*"));
		app.step("text:search=fe");
		screen = app.screenWith("text: fever");
		app.step("tap:fever");
		screen = app.screenWith("text: Show more");
		// Before expanding, only two diseases show, with Show more after them. After the tap, Q
		// Fever follows and Show more is gone.
		assertTrue(screen, screen.contains("text: DISEASES\ntext: Anthrax\ntext: Malaria\ntext: Show more\n"));
		app.step("tap:Show more");
		screen = app.screenWith("text: Q Fever");
		assertTrue(screen, screen.contains("text: Anthrax\ntext: Malaria\ntext: Q Fever\n") && !screen.contains("Show more"));
		app.step("tap:Q Fever");
		screen = app.screenWith("<h1>Q Fever</h1>");
		assertTrue(screen, screen.contains("url: " + BASE + "iddx/disease/4.html"));
		// The menu closed by its key while searching leaves BACK to the history.
		app.step("key:MENU");
		app.step("text:search=tuberculosis");
		// In this run, home.json is the only page before the disease page in history, so back must
		// land there.
		app.step("key:MENU");
		app.step("back");
		screen = app.screen("back");
		assertTrue(screen, screen.contains("url: http://live.config.example/app/4.2/content/home.json\n"));
	}
}
