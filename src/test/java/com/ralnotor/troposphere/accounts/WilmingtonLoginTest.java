/*
 * Tests the Wilmington subscriber login. The paid page first shows its teaser, and a
 * SuccessfulLogin link with an empty SubscriberId and then an unknown one must each fail and close
 * the modal. A SubscriberId fetched from the login service must unlock the full report, and that
 * access must persist after going back, until logout restores the teaser. awaitShown waits through
 * app.screenWith, while awaitModalClosed polls the layout manager's modal mode.
 */
package com.ralnotor.troposphere.accounts;

import com.ralnotor.troposphere.host.Start;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.jsonmap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WilmingtonLoginTest {
	private static final String BASE = "http://live.config.example/app/4.2/";
	private static final String FORM = BASE + "templates/wilmington/login-form.html";

	@Rule
	public Start app = new Start();

	@Test
	public void formLoginDownloadsTheAccountThatUnlocksPaidContentUntilLogout() throws Exception {
		app.boot();
		app.step("url:" + BASE + "content/wilmington.json");
		awaitShown("Subscribers only");
		app.step("url:" + BASE + "content/modal/wlogin.json#Login");
		awaitShown("Wilmington subscriber log in");
		// An empty SubscriberId must count as a failed login.
		app.step("link:" + FORM + "#SuccessfulLogin?SubscriberId=");
		awaitShown("Login failed.");
		awaitModalClosed();
		app.step("url:" + BASE + "content/modal/wlogin.json#Login");
		awaitShown("Wilmington subscriber log in");
		// an id the account service doesn't know
		app.step("link:" + FORM + "#SuccessfulLogin?SubscriberId=99");
		awaitShown("Login failed.");
		awaitModalClosed();

		app.step("url:" + BASE + "content/modal/wlogin.json#Login");
		awaitShown("Wilmington subscriber log in");
		// What the form's script does (no script runs under Robolectric): the service checks the credentials.
		InputStream in = new URL(BASE + "ws/wilmington/login?username=subscriber%40wilmington.example&password=secret").openStream();
		// The \A delimiter makes Scanner return the whole response as one token, which is then
		// parsed as JSON.
		String id = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("SubscriberId");
		app.step("link:" + FORM + "#SuccessfulLogin?SubscriberId=" + id);
		awaitShown("You are logged in.");
		awaitModalClosed();
		app.step("back");
		// The trailing newline keeps a longer URL that starts with home.json from matching.
		assertTrue(app.screen("back").contains("url: " + BASE + "content/home.json\n"));
		app.step("url:" + BASE + "content/wilmington.json");
		awaitShown("The full report, for paying subscribers.");

		app.step("url:" + BASE + "content/modal/wlogin.json#Logout");
		awaitShown("You are logged out.");
		awaitModalClosed();
		app.step("url:" + BASE + "content/wilmington.json");
		awaitShown("Subscribers only");
	}

	/** The templates and answers come by requests that settle does not wait for. */
	private void awaitShown(String part) throws Exception {
		String screen = app.screenWith(part);
		// Repeats the check so that a failed wait reports the whole screen text.
		assertTrue(screen, screen.contains(part));
	}

	private void awaitModalClosed() {
		for (int i = 0; i < 20 && app.navigationManager().getLayoutManager().isModalMode(); i++) {
			app.settle();
		}
		// After at most 20 settles, fails if the modal is still open.
		assertTrue(!app.navigationManager().getLayoutManager().isModalMode());
	}
}
