/*
 * Boots the app, opens a links page, then feeds link URLs through app.step and checks where each
 * lands. External http and mailto links start ACTION_VIEW activities while the page stays put. The
 * persist link writes its JSON into the Environment singleton. The date-picker link opens a dialog
 * whose confirm button calls the page's setDate. An http link under the base URL loads in the app.
 */
package com.ralnotor.troposphere.views;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links: filtered to the OS browser, other schemes outside, /persist, #ShowDatePicker, and an http link jumping inside. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	private static final String BASE = "http://live.config.example/app/4.2/";

	@Rule
	public Start app = new Start();

	@Test
	public void linksGoInsideOutsideOrToTheirSpecialHandlers() throws Exception {
		app.boot();
		app.step("link:" + BASE + "content/links.html");
		app.step("link:http://www.example.org/");
		Intent browser = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.org/", browser.getDataString());
		app.step("link:mailto:someone@example.org");
		assertEquals("mailto:someone@example.org", shadowOf(app.activity).getNextStartedActivity().getDataString());
		String screen = app.screen("still links");
		assertTrue(screen, screen.contains("url: " + BASE + "content/links.html"));

		app.step("link:http://troposphere/persist?json=%7B%22last_link%22%3A%22persist%22%7D");
		assertEquals("persist", Environment.getInstance().getJSONObject("persist").getString("last_link"));

		app.step("link:#ShowDatePicker?date=2024-05-01&field_id=when");
		// The field_id names the page field, and both values are handed back unchanged as
		// setDate's arguments.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm click's effect is pending until settle runs it, and only then is the
		// javascript URL loaded into the first visible web view.
		app.settle();
		assertEquals("javascript:setDate('2024-05-01', 'when')", shadowOf((WebView) app.visibleHtmlViews().get(0)).getLastLoadedUrl());

		app.step("link:" + BASE + "content/page.html");
		assertTrue(app.screen("page").contains("<h1>Page</h1>"));
	}
}
