/*
 * Boots the app so WebCache holds the HTML page, stops the content server and then reads from the
 * cache singleton. The page asked for by a URL with a fragment must give the same body, status and
 * type. A JSON page not fetched before must not answer 200. getErrorCode is checked for three
 * exception types.
 */
package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.server.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** How the cache answers: fresh entries without the server, misses without it, and network errors as codes. */
@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {
	private static final String BASE = "http://live.config.example/app/4.2/";

	@Rule
	public Start app = new Start();

	@Test
	public void freshEntriesAnswerOfflineAndErrorsMapToStatusCodes() throws Exception {
		app.boot();
		WebCache cache = WebCache.getInstance();
		// Fetched while the server still runs, so these bytes, decoded as UTF-8, are what the
		// offline read must match.
		String page = new String(cache.get(BASE + "content/page.html").getData(), "UTF-8");
		ContentServer.stop();

		// The #top fragment must not make this a different entry. With the server stopped, a 200
		// can only come from the cache.
		CacheResponse cached = cache.get(BASE + "content/page.html#top");
		assertEquals(200, cached.getStatusCode());
		assertEquals(page, new String(cached.getData(), "UTF-8"));
		assertEquals("text/html", cached.getContentType());
		assertNotEquals(200, cache.get(BASE + "content/modal/about.json").getStatusCode());

		// The code is chosen by exception type: a socket timeout gives 408, a protocol error 500
		// and a malformed URL 450.
		assertEquals(408, cache.getErrorCode(new SocketTimeoutException()));
		assertEquals(500, cache.getErrorCode(new ProtocolException()));
		assertEquals(450, cache.getErrorCode(new MalformedURLException()));
	}
}
