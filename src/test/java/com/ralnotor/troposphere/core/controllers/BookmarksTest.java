/*
 * Bookmarks the article page through a track_message link and finds it on the bookmarks page. It
 * then removes it with a RemoveBookmark fragment link and checks both toasts.
 */
package com.ralnotor.troposphere.core.controllers;

import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Adds the current page through the bookmark.add message (the page's track_message link), lists it, removes it from the list. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
	private static final String BASE = "http://live.config.example/app/4.2/";

	@Rule
	public Start app = new Start();

	@Test
	public void addListAndRemoveABookmark() throws Exception {
		app.boot();
		app.step("link:" + BASE + "content/article.json");
		// params is {} URL-encoded, an empty JSON object.
		app.step("link:http://troposphere/track_message?message=bookmark.add&params=%7B%7D");
		// The toast text is read from the msg TextView inside the toast's view.
		assertEquals("Bookmark added", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg)).getText().toString());
		app.step("link:" + BASE + "content/bookmarks.json");
		String list = app.screen("list");
		assertTrue(list, list.contains("BookmarksController") && list.contains("<a href=\"" + BASE + "content/article.json\">Article</a>"));
		// The bookmark URL is passed as a query value, so it is URL-encoded.
		app.step("link:#RemoveBookmark?url=" + java.net.URLEncoder.encode(BASE + "content/article.json", "UTF-8"));
		String empty = app.screen("removed");
		// With the only bookmark gone, the page shows No bookmarks.
		assertTrue(empty, empty.contains("No bookmarks.") && !empty.contains(">Article<"));
		assertEquals("Bookmark removed", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg)).getText().toString());
	}
}
