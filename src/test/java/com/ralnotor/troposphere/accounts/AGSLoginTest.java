/*
 * Drives the login modal through an empty password, a wrong one and a right one. It then checks
 * that the account page shows the published subscription, that logout clears it, and that an
 * account near its end date shows the days left.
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
public class AGSLoginTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";

	@Rule
	public Start app = new Start();

	@Test
	public void loginErrorsThenAGSSubscriptionIsPublishedUntilLogoutAndOneEndingSoonIsReminded() throws Exception {
		app.boot();
		app.step("url:" + BASE + "modal/ags-login.json");
		awaitShown("AGS log in");
		// %40 is the URL-encoded @ of the email address.
		app.step("link:tropo://module/#Login?email_address=member%40ags.example&password=");
		awaitShown("Bad request");
		app.step("link:tropo://module/#Login?email_address=member%40ags.example&password=wrong");
		awaitShown("Wrong email address or password.");
		app.step("link:tropo://module/#Login?email_address=member%40ags.example&password=secret");
		// Settles at most 20 times until the login has published an active subscription, so a
		// failed login ends in the assertion below instead of a hang.
		for (int i = 0; i < 20 && !Environment.getInstance().getJSONObject("subscription").optBoolean("is_active"); i++) {
			app.settle();
		}
		// The account page is opened only after the wait, so it is built from the new subscription
		// state.
		app.step("url:" + BASE + "ags.json");
		String screen = app.screen("account");
		assertTrue(screen, screen.contains("Logged in as member@ags.example.") && screen.contains("Subscribed until Dec 31, 2099."));

		app.step("url:" + BASE + "modal/ags-login.json#Logout");
		awaitShown("You are logged out of AGS");
		// Waits for the subscription to go inactive, with a bound of 40 settles instead of 20.
		for (int i = 0; i < 40 && Environment.getInstance().getJSONObject("subscription").optBoolean("is_active"); i++) {
			app.settle();
		}
		app.step("url:" + BASE + "ags.json");
		screen = app.screen("logged out");
		assertTrue(screen, screen.contains("Not logged in.") && screen.contains("No active subscription."));

		app.step("url:" + BASE + "modal/ags-login.json");
		awaitShown("AGS log in");
		app.step("link:tropo://module/#Login?email_address=ending%40ags.example&password=secret");
		for (int i = 0; i < 20 && !Environment.getInstance().getJSONObject("subscription").optBoolean("is_active"); i++) {
			app.settle();
		}
		app.step("url:" + BASE + "ags.json");
		awaitShown("3 days left");
	}

	/** The templates and answers come by requests that settle does not wait for. */
	private void awaitShown(String part) throws Exception {
		String screen = app.screenWith(part);
		assertTrue(screen, screen.contains(part));
	}
}
