/*
 * Boots the app, turns the network off and checks that a bundled HTML page still shows through the
 * HTML controller. A JSON page reached by link afterwards must fall to the error controller's
 * offline page with its "Try again" link.
 */
package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BundleCacheTest {
	@Rule
	public Start app = new Start();

	@Test
	public void aBundledPageShowsWithoutTheServer() throws Exception {
		app.boot();
		// From here on, network loads fail, so the bundled page can only come from what the app
		// carries.
		app.step("network:off");
		app.step("url:http://live.config.example/app/4.2/content/bundled.html");
		String s = app.screen("bundled");
		assertTrue(s, s.contains("HtmlController") && s.contains("<h1>Bundled page</h1>"));
		app.step("back");
		app.step("link:http://live.config.example/app/4.2/content/hierarchy/topics.json");
		s = app.screen("offline error");
		assertTrue(s, s.contains("ErrorController") && s.contains("<h1>No internet connection</h1>") && s.contains(">Try again</a>"));
	}
}
