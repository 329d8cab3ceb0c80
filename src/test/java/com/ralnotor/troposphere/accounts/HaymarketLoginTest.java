/*
 * Runs the login modal through a bad request, a wrong password, a cancelled provider login, a
 * login, a logout and a registration, checking the user id and environment fields after each.
 * Waits are bounded loops of settle on the screen text or on the views. The registration form is
 * fetched and posted over HTTP by http, which the account test also uses, and the link in the
 * answer is followed as the WebView would follow it.
 */
package com.ralnotor.troposphere.accounts;

import android.webkit.WebView;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HaymarketLoginTest {
	private static final String LOGIN = "http://live.config.example/app/4.2/content/modal/haymarket.json";
	private static final String FORM = "http://live.config.example/app/4.2/ws/haymarket/register";

	@Rule
	public Start app = new Start();

	/**
	 * Provider named by the last cancel_provider message, written by onCancelProvider.
	 */
	private String cancelledProvider;

	@Test
	public void loginErrorsJanrainCancelLoginLogoutAndRegistration() throws Exception {
		app.boot();
		// The login controller is not on the first screen.
		assertFalse(app.screen("boot"), app.screen("boot").contains("HaymarketLogin"));
		app.step("url:" + LOGIN);
		assertTrue(app.screen("login"), app.screen("login").contains("Log in with your Haymarket account"));

		app.step("link:tropo://module/#Login?email_address=&password=");
		expect("Bad request");
		app.step("link:tropo://module/#Login?email_address=doctor%40example.com&password=wrong");
		expect("Wrong email address or password.");

		NotificationCenter.addObserver(this, "haymarket.cancel_provider", "onCancelProvider");
		app.step("link:tropo://module/#Janrain?provider=google");
		// The provider link only sends that provider back as cancelled; the login modal stays and
		// no user is set.
		assertEquals("google", cancelledProvider);
		assertTrue(app.screen("janrain"), app.screen("janrain").contains("Log in with your Haymarket account"));
		assertNull(Utils.getUserId());

		app.step("link:tropo://module/#Login?email_address=doctor%40example.com&password=secret");
		expect("You are logged in.");
		assertEquals("h1", Utils.getUserId());
		assertEquals(true, Environment.getInstance().get("is_logged_in"));
		// search takes a dotted path into the haymarket_login object.
		assertEquals("h1", Environment.getInstance().search("haymarket_login.user_id"));
		assertEquals("doctor@example.com", Environment.getInstance().get("user_email"));
		awaitClosed();

		app.step("url:" + LOGIN + "#Logout");
		expect("You are logged out.");
		assertNull(Utils.getUserId());
		assertEquals(false, Environment.getInstance().get("is_logged_in"));
		awaitClosed();

		app.step("url:" + LOGIN);
		app.step("link:tropo://module/#Register");
		for (int i = 0; i < 20 && !formLoaded(); i++) {
			app.settle();
		}
		assertTrue(app.screen("register"), formLoaded());
		// What the WebView does with the registration form: load it, then post it.
		String form = http(FORM, null);
		assertTrue(form, form.contains("<form method=\"post\" action=\"register\">"));
		String answer = http(FORM, "EmailAddress=new%40example.com&Password=pw&FirstName=Nia&LastName=New");
		// Captures the whole success link, whose SubscriberId is one or more word characters, to
		// follow it below.
		Matcher link = Pattern.compile("href=\"(tropo://module/#SuccessfulRegistration\\?SubscriberId=\\w+)\"").matcher(answer);
		assertTrue(answer, link.find());
		app.step("link:" + link.group(1));
		expect("Thank you for registering.");
		// The new registration becomes user h2, after h1 from the login above.
		assertEquals("h2", Utils.getUserId());
		// Waits, at most 20 settles, while user_email is null; the check below then wants the
		// registered address.
		for (int i = 0; i < 20 && Environment.getInstance().get("user_email") == null; i++) {
			app.settle();
		}
		assertEquals("new@example.com", Environment.getInstance().get("user_email"));
	}

	public void onCancelProvider(NotificationCenter.AppMessage message) {
		cancelledProvider = message.extra.getString("provider");
	}

	/** Register opens the registration form in a new modal view. */
	private boolean formLoaded() {
		for (HtmlView view : app.visibleHtmlViews()) {
			if (FORM.equals(shadowOf((WebView) view).getLastLoadedUrl())) {
				return true;
			}
		}
		return false;
	}

	/** The modal closes successful_seconds after a success. */
	private void awaitClosed() throws Exception {
		// Bounded by 20 settles, so a modal that never closes fails the assertion below.
		for (int i = 0; i < 20 && app.screen("closing").contains("HaymarketLoginController"); i++) {
			app.settle();
		}
		assertFalse(app.screen("closed"), app.screen("closed").contains("HaymarketLoginController"));
	}

	/** The login request runs in an AsyncTask, which settle does not wait for. */
	private void expect(String text) throws Exception {
		String screen = app.screenWith(text);
		assertTrue(screen, screen.contains(text));
	}

	/** Posts (or gets, when post is null) as the app's form would, and answers the body. */
	static String http(String url, String post) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (post != null) {
			// Output must be enabled before getOutputStream; writing a body makes the request a
			// POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(post.getBytes("UTF-8"));
			// Closing the stream finishes the body before the answer is read.
			out.close();
		}
		// An HTTP error status makes getInputStream throw, so the test fails instead of reading an
		// error page.
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at end of stream; with a 4096-byte buffer it never returns 0, so > 0
		// stops only there.
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		// Decoded as UTF-8 whatever charset the answer names.
		return body.toString("UTF-8");
	}
}
