/*
 * Runs an account session: the account page asks for a login, and the login fills in the exam
 * history. The settings form is then posted and its saved values shown, and logout returns to the
 * login prompt. Taps go straight to a WebView's client, as a link click would, and the form post
 * is sent over HTTP as the WebView would send it.
 */
package com.ralnotor.troposphere.accounts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HaymarketAccountTest {
	private static final String SETTINGS = "http://live.config.example/app/4.2/ws/haymarket/account/h1/settings";

	@Rule
	public Start app = new Start();

	@Test
	public void promptLoginThenExamHistoryAndSettingsEditedAndSaved() throws Exception {
		app.boot();
		app.step("url:http://live.config.example/app/4.2/content/account.json");
		expect("Log in to see your exam history");
		tap("html", "http://live.config.example/app/4.2/content/modal/haymarket.json#Login");
		expect("Log in with your Haymarket account");
		tap("html", "tropo://module/#Login?email_address=doctor%40example.com&password=secret");
		expect("You are logged in.");
		// Waits, at most 20 settles, for the login modal to leave the screen before reading the
		// history.
		for (int i = 0; i < 20 && app.screen("closing").contains("HaymarketLoginController"); i++) {
			app.settle();
		}
		String screen = expect("2023: 1 courses, 1.5 credits");
		assertTrue(screen, screen.contains("Course 101") && screen.contains("Log out") && !screen.contains("HaymarketLoginController"));

		tap("menu", "tropo://module/#AccountSettings");
		expect("value=\"Dana\"");
		// What the WebView does when the settings form is submitted.
		String answer = HaymarketLoginTest.http(SETTINGS, "FirstName=Dora&LastName=Doe&Country=UK");
		assertTrue(answer, answer.contains("tropo://module/#SuccessfulAccountUpdate"));
		tap("html", "tropo://module/#SuccessfulAccountUpdate");
		expect("Your account details are saved.");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		expect("value=\"Dora\"");
		// Removing /settings gives the account URL, .../account/h1, whose JSON must hold the
		// posted country.
		assertTrue(HaymarketLoginTest.http(SETTINGS.replace("/settings", ""), null).contains("\"Name\":\"UK\""));

		tap("navbar", "http://live.config.example/app/4.2/content/modal/haymarket.json#Logout");
		expect("You are logged out.");
		expect("Log in to see your exam history");
	}

	private void tap(String id, String url) throws Exception {
		WebView view = (WebView) app.find(id);
		// Feeds the URL to the view's WebViewClient as a link click in the page would.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		app.settle();
	}

	/** Logins and the account's downloads end after the jump: settles until the text shows. */
	private String expect(String text) throws Exception {
		String screen = app.screenWith(text);
		assertTrue(screen, screen.contains(text));
		return screen;
	}
}
