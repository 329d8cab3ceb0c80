/*
 * Opens the members page while logged out and logs in through the login modal. It then checks that
 * the same page greets the user instead of gating.
 */
package com.ralnotor.troposphere.accounts;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GatingTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";

	@Rule
	public Start app = new Start();

	@Test
	public void membersPageIsGatedUntilLoggedIn() throws Exception {
		app.boot();
		app.step("url:" + BASE + "members.json");
		String screen = app.screen("gated");
		assertTrue(screen, screen.contains("GatingController") && screen.contains("Members only"));
		app.step("link:" + BASE + "modal/login.json");
		app.step("link:tropo://module/#Login?email=reader%40example.com&password=secret");
		// Bounded wait for the login to set is_logged_in, at most 20 settles.
		for (int i = 0; i < 20 && !Environment.getInstance().optBoolean("is_logged_in"); i++) {
			app.settle();
		}
		// The modal is dismissed before the members page is opened again.
		app.step("link:tropo://module/#Dismiss");
		app.step("url:" + BASE + "members.json");
		screen = app.screen("passed");
		assertTrue(screen, !screen.contains("Members only") && screen.contains("Welcome, reader@example.com."));
	}
}
