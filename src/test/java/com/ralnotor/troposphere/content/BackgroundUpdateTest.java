/*
 * Waits for the background update after boot, then goes offline and checks that the page it
 * delivered still loads.
 */
package com.ralnotor.troposphere.content;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {
	private static final String NEWS = "http://live.config.example/app/4.2/content/news.html";

	@Rule
	public Start app = new Start();

	@Test
	public void theChangesetIsAppliedAndItsPageShowsOffline() throws Exception {
		app.boot();
		// Polls up to 120 times, 250 ms apart, which is about 30 seconds; the test goes on even if
		// the date never appears.
		for (int i = 0; i < 120 && Environment.getInstance().search("persist.background_update.last_update_date") == null; i++) {
			Thread.sleep(250);
		}
		app.step("network:off");
		app.step("url:" + NEWS);
		String screen = app.screen("news");
		assertTrue(screen, screen.contains("<h1>Update news</h1>"));
	}
}
