/*
 * Feeds hand-built changeset entries to WebCache.updateWithBSON, and checks Utils.realUrl's
 * $region rewriting before and after Utils.setRegion.
 */
package com.ralnotor.troposphere.content;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.server.ContentServer;
import com.ralnotor.troposphere.utils.Utils;

import org.bson.BasicBSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** A changeset entry with headers is stored in the cache, one without is deleted; $region follows the chosen region. */
@RunWith(RobolectricTestRunner.class)
public class ChangesetAndRegionRulesTest {
	private static final String BASE = "http://live.config.example/app/4.2/";

	@Rule
	public Start app = new Start();

	@Test
	public void changesetEntriesApplyAndDeleteAndRegionRewritesUrls() throws Exception {
		app.boot();
		ContentServer.stop();
		WebCache cache = WebCache.getInstance();
		// Entry fields: k is the URL key, v the body bytes, h the header lines separated by
		// newlines, and s the HTTP status.
		BasicBSONObject entry = new BasicBSONObject("k", BASE + "content/extra.html");
		entry.put("v", "<p>extra</p>".getBytes("UTF-8"));
		entry.put("h", "Content-Type: text/html\nCache-Control: max-age=600");
		entry.put("s", 200);
		cache.updateWithBSON(entry);
		assertEquals(200, cache.get(BASE + "content/extra.html").getStatusCode());
		assertEquals("<p>extra</p>", new String(cache.get(BASE + "content/extra.html").getData(), "UTF-8"));
		// An entry with only k and no headers deletes the URL, so the next lookup no longer
		// answers 200.
		cache.updateWithBSON(new BasicBSONObject("k", BASE + "content/extra.html"));
		assertNotEquals(200, cache.get(BASE + "content/extra.html").getStatusCode());

		// $region/local.html resolves against the directory of content/leads.json and takes the
		// default region, which gives content/US/local.html.
		assertEquals(BASE + "content/US/local.html", Utils.realUrl("$region/local.html", BASE + "content/leads.json"));
		// The same call after setRegion("UK") gives content/UK/local.html.
		Utils.setRegion("UK");
		assertEquals(BASE + "content/UK/local.html", Utils.realUrl("$region/local.html", BASE + "content/leads.json"));
	}
}
