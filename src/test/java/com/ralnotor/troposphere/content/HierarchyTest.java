/*
 * Walks a hierarchy: the topics list with its section headers, a deeper level loaded from
 * heart.json, and a leaf that opens an HTML page.
 */
package com.ralnotor.troposphere.content;


import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HierarchyTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";

	@Rule
	public Start app = new Start();

	@Test
	public void sectionsThenDeeperThenJump() throws Exception {
		app.boot();
		app.step("url:" + BASE + "hierarchy/topics.json");
		String s = app.screen("topics");
		assertTrue(s, s.contains("HierarchyController") && s.contains("text: Topics") && s.contains("text: CARDIOLOGY") && s.contains("text: Migraine"));
		app.step("tap:Heart failure");
		s = app.screen("deeper");
		// Heart failure leads to another hierarchy page, heart.json, which has its own sections.
		assertTrue(s, s.contains("url: " + BASE + "hierarchy/heart.json") && s.contains("text: ACUTE") && s.contains("text: Chronic heart failure"));
		app.step("tap:Chronic heart failure");
		// Chronic heart failure leads straight to page.html instead of to another level.
		s = app.screen("jump");
		assertTrue(s, s.contains("url: " + BASE + "page.html") && s.contains("<h1>Page</h1>"));
	}
}
