/*
 * Searches the drugs index while typing, opens a hit, then clears the query to find that hit under
 * recently viewed.
 */
package com.ralnotor.troposphere.content;


import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/index/";

	@Rule
	public Start app = new Start();

	/**
	 * find throws IllegalArgumentException for a missing id; this turns that into false so the
	 * check can drive a polling loop.
	 */
	private boolean shown(String id) {
		try {
			app.find(id);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Test
	public void searchWhileTypingTapAndRecentlyViewed() throws Exception {
		app.boot();
		app.step("url:" + BASE + "drugs.json");
		// The search field may appear only after the index loads, so the test settles up to 20
		// times.
		for (int i = 0; i < 20 && !shown("search_query"); i++) {
			app.settle();
		}
		app.step("text:search_query=asp");
		String s = app.screen("asp");
		// Both rows match asp; Aspirin must come first, and Ibuprofen must be left out.
		assertTrue(s, s.contains("IndexController") && s.indexOf("text: Aspirin") < s.indexOf("text: Low-dose aspirin"));
		assertFalse(s, s.contains("Ibuprofen"));
		app.step("tap:Aspirin");
		s = app.screen("tap");
		assertTrue(s, s.contains("url: " + BASE + "aspirin.html") && s.contains("<h1>Aspirin</h1>"));
		app.step("back");
		// An empty query shows the recently viewed list, which counts the one page opened.
		app.step("text:search_query=");
		s = app.screen("empty");
		assertTrue(s, s.contains("text: Recently viewed (1)") && s.contains("text: Aspirin"));
		app.step("back");
	}
}
