/*
 * Boots the app, opens an ads page and polls the content server's received metrics until that
 * page's SiteCatalyst hit arrives. It then reads Flurry's messages from the Robolectric log. A
 * track_message link must then produce a second hit named after the tracked event.
 */
package com.ralnotor.troposphere.ads;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.server.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

/** A page's analytics: Flurry's session starts at launch, its Flurry event is logged and its SiteCatalyst state reaches the tracking server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Rule
	public Start app = new Start();

	@Test
	public void pageIsTrackedByFlurryAndSiteCatalyst() throws Exception {
		app.boot();
		app.step("url:http://live.config.example/app/4.2/content/ads/tropo.json");
		// Each settle lets pending work run. Up to 30 rounds are allowed for the POST to arrive,
		// and the loop stops once the encoded page name ads%2Ftropo shows.
		for (int i = 0; i < 30 && !ContentServer.METRICS_RECEIVED.toString().contains("pageName=ads%2Ftropo"); i++) {
			app.settle();
		}
		String hits = ContentServer.METRICS_RECEIVED.toString();
		// The whole metrics dump is the failure message, so a failed run shows what did arrive.
		assertTrue(hits, hits.contains("POST /b/ss/demo/") && hits.contains("pageName=ads%2Ftropo"));
		String flurry = logs("FlurryAgent");
		assertTrue(flurry, flurry.contains("onStartSession"));
		assertTrue(flurry, flurry.contains("logEvent Ads page"));

		// The params are URL-encoded JSON {"name":"video_played"}, and the app.track_event message
		// must turn that name into the pageName of a new hit.
		app.step("link:http://troposphere/track_message?message=app.track_event&params=%7B%22name%22%3A%22video_played%22%7D");
		for (int i = 0; i < 30 && !ContentServer.METRICS_RECEIVED.toString().contains("pageName=video_played"); i++) {
			app.settle();
		}
		assertTrue(ContentServer.METRICS_RECEIVED.toString(), ContentServer.METRICS_RECEIVED.toString().contains("pageName=video_played"));
	}

	/**
	 * Joins the message of every entry Robolectric captured under the tag, one per line. It
	 * returns an empty string if there are none.
	 */
	private static String logs(String tag) {
		StringBuilder out = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.append(item.msg).append('\n');
		}
		return out.toString();
	}
}
