/*
 * Sets the font through the SetFont fragment on the fonts page. It then checks that an article
 * renders with that font and that the choice is stored as JSON in WebCache under a localstorage
 * URL.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FontSettingsTest {
	private static final String BASE = "http://live.config.example/app/4.2/";

	@Rule
	public Start app = new Start();

	@Test
	public void theChosenFontIsStoredAndAppliedToPages() throws Exception {
		app.boot();
		app.step("link:" + BASE + "content/fonts.json");
		String settings = app.screen("fonts");
		// Before the change the page reports size 16.
		assertTrue(settings, settings.contains("FontSettingsController") && settings.contains("Now 16."));
		app.step("link:#SetFont?size=22&is_serif=true");
		app.step("link:" + BASE + "content/article.json");
		String page = app.screen("article");
		assertTrue(page, page.contains("font-size:22px;font-family:serif"));
		String stored = WebCache.getInstance().get("http://localstorage/clinad/settings/font").getStringValue();
		// size is stored as the string "22", while is_serif stays a boolean.
		assertTrue(stored, stored.contains("\"size\":\"22\"") && stored.contains("\"is_serif\":true"));
	}
}
