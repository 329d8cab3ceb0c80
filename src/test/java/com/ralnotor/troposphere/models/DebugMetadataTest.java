/*
 * Queries WebCache's debug metadata URL for cached entries, then renders the answer with
 * DebugModel. The controller for DebugModel comes from NavigationManager's controllers list, read
 * by reflection.
 */
package com.ralnotor.troposphere.models;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.host.Start;

import org.jsonmap.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DebugMetadataTest {
	private static final String BASE = "http://live.config.example/app/4.2/";

	@Rule
	public Start app = new Start();

	@Test
	@SuppressWarnings("unchecked")
	public void metadataSearchAnswersTheCachedEntriesAndDebugModelRendersThem() throws Exception {
		app.boot();
		// After boot, url=content/home matches two entries, home.json then home-data.json, and
		// limit=5 leaves both.
		CacheResponse found = WebCache.getInstance().get("http://troposphere/debug/webcache/metadata?url=content/home&limit=5");
		assertEquals(200, found.getStatusCode());
		JSONArray entries = new JSONArray(found.getStringValue());
		assertEquals(2, entries.length());
		String json = found.getStringValue();
		assertEquals(BASE + "content/home.json", entries.getJSONObject(0).getString("url"));
		assertEquals(BASE + "content/home-data.json", entries.getJSONObject(1).getString("url"));
		assertEquals(200, entries.getJSONObject(1).getInt("status_code"));
		// limit=1 cuts the answer to one entry.
		assertEquals(1, new JSONArray(WebCache.getInstance().get("http://troposphere/debug/webcache/metadata?url=content/home&limit=1").getStringValue()).length());
		// A query with path instead of url is refused with 400.
		assertEquals(400, WebCache.getInstance().get("http://troposphere/debug/webcache/metadata?path=x").getStatusCode());

		// setAccessible(true) lets get() read the field whatever its access modifier.
		Field controllers = NavigationManager.class.getDeclaredField("controllers");
		controllers.setAccessible(true);
		// The first controller in the list is the one used to build the DebugModel.
		Controller controller = ((List<Controller>) controllers.get(app.navigationManager())).get(0);
		// renderJSON gets the template by URL and wraps the JSON in a pre block.
		String html = new DebugModel(controller).renderJSON(found, json, BASE + "templates/debug.mustache", new HashMap<String, Object>());
		assertTrue(html, html.contains("<pre>[") && html.contains("home-data.json"));
		// homeViewHtml instead gets the template text itself, fetched from the cache, and the
		// string webcache, which ends up in the pre block.
		html = new DebugModel(controller).homeViewHtml(found, WebCache.getInstance().get(BASE + "templates/debug.mustache").getStringValue(), "webcache", new HashMap<String, Object>());
		assertTrue(html, html.contains("<pre>webcache</pre>"));
	}
}
