package com.ralnotor.troposphere.clinical;

import android.view.ViewGroup;
import android.widget.ListView;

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
		app.find("search").requestFocus();
		app.step("text:search=fe");
		screen = app.screenWith("text: fever");
		((ViewGroup) app.find("autosuggest")).getChildAt(0).performClick();
		app.settle();
		screen = app.screenWith("text: Show more");
		assertTrue(screen, screen.contains("text: DISEASES\ntext: Anthrax\ntext: Malaria\ntext: Show more\n"));
		row("Show more");
		screen = app.screenWith("text: Q Fever");
		assertTrue(screen, screen.contains("text: Anthrax\ntext: Malaria\ntext: Q Fever\n") && !screen.contains("Show more"));
		row("Q Fever");
		screen = app.screenWith("<h1>Q Fever</h1>");
		assertTrue(screen, screen.contains("url: " + BASE + "iddx/disease/4.html"));
	}

	private void row(String text) throws Exception {
		ListView list = (ListView) app.find("searchList");
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Start.withText(list.getChildAt(i), text) != null) {
				list.performItemClick(list.getChildAt(i), i, 0);
				app.settle();
				return;
			}
		}
		throw new AssertionError(app.screen("no row " + text));
	}
}
