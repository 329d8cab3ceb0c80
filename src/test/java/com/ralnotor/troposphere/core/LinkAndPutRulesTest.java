/*
 * Installs four url_filter rules in Config and checks what UrlFilter.filterUrl returns for several
 * URLs. It then runs Controller.resourcePut on a missing resource and on one changed under it, and
 * ends with WebCache.put refusing If-None-Match on an existing URL.
 */
package com.ralnotor.troposphere.core;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.UrlFilter;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** URL filter matching, and resourcePut's conditional PUT (If-None-Match / If-Match) with its retry on 412. */
@RunWith(RobolectricTestRunner.class)
public class LinkAndPutRulesTest {
	private static final String URL = "http://live.config.example/app/4.2/user/notes.json";

	@Rule
	public Start app = new Start();

	@Test
	public void filterMatchesAndConditionalPutRetriesOn412() throws Exception {
		app.boot();

		// Per the assertions below, external false and handler tropo give internal, while external
		// true and handler app_browser give os_browser.
		Config.getAsMap().getJSONObject("url_filter").put("filter_list", new JSONArray(
				"[{\"match\":{\"prefix\":\"http\"},\"external\":false},"
				+ "{\"match\":{\"prefix\":\"http://a.example/\",\"suffix\":\".pdf\"},\"handler\":\"app_browser\"},"
				+ "{\"match\":{\"exact\":\"http://a.example/doc b\"},\"external\":true},"
				+ "{\"match\":{\"exact\":\"http://a.example/in\"},\"handler\":\"tropo\"}]"));
		UrlFilter filter = new UrlFilter();
		assertEquals("internal", filter.filterUrl("http://a.example/x.html"));
		// The .pdf suffix still matches when a query and a fragment follow it.
		assertEquals("os_browser", filter.filterUrl("http://a.example/x.pdf?page=2#top"));
		// b.example misses the pdf rule's prefix and falls back to internal.
		assertEquals("internal", filter.filterUrl("http://b.example/x.pdf"));
		// The exact rule holds a space and matches the URL with %20 in its place.
		assertEquals("os_browser", filter.filterUrl("http://a.example/doc%20b"));
		assertEquals("internal", filter.filterUrl("http://a.example/in"));
		// No rule matches the ftp URL, so the result is null.
		assertNull(filter.filterUrl("ftp://a.example/x"));

		final List<String> seen = new ArrayList<String>();
		ResourceUpdater append = new ResourceUpdater() {
			public byte[] updateResource(byte[] data) {
				seen.add(data == null ? null : new String(data));
				// Appends a to the current body, treating null (no resource yet) as empty.
				return ((data == null ? "" : new String(data)) + "a").getBytes();
			}
		};
		HashMap<String, Integer> created = Controller.resourcePut(URL, append);
		assertEquals(Integer.valueOf(404), created.get("get"));
		assertEquals(Integer.valueOf(200), created.get("put"));

		// Its first call, which is the second entry in seen, writes ab straight into the cache
		// before returning ac, so the conditional PUT fails with 412. resourcePut then reads ab,
		// calls again and stores abc, answering 201.
		ResourceUpdater racing = new ResourceUpdater() {
			public byte[] updateResource(byte[] data) {
				seen.add(new String(data));
				if (seen.size() == 2) {
					WebCache.put(URL, new HashMap<String, String>(), "ab".getBytes());
				}
				return (new String(data) + "c").getBytes();
			}
		};
		HashMap<String, Integer> retried = Controller.resourcePut(URL, racing);
		assertEquals(Integer.valueOf(201), retried.get("put"));
		assertEquals("[null, a, ab]", seen.toString());
		assertEquals("abc", new String(WebCache.getInstance().get(URL).getData()));

		HashMap<String, String> none = new HashMap<String, String>();
		none.put("If-None-Match", "*");
		assertEquals(412, WebCache.put(URL, none, "x".getBytes()));
	}
}
