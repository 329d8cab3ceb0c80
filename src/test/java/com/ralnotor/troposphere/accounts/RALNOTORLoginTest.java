/*
 * Checks that an email and password stored in an older registration database log the reader in at
 * launch, without the password being kept in the ralnotor_login preferences. The test then drives
 * the members page, logout, two failed logins and two registrations through app.step, one step
 * after another. Each step depends on the login state the step before it left. Pages are checked
 * through app.screen text, and login results through the last URL loaded into the "html" WebView,
 * where they arrive as JavaScript calls.
 */
package com.ralnotor.troposphere.accounts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RALNOTORLoginTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";

	@Rule
	public Start app = new Start();

	@Test
	public void oldRegistrationLogsInAtLaunchThenLogoutWrongPasswordAndRegisterTwice() throws Exception {
		// The database is written and closed before booting, under the app's own database path, so
		// the launch can find the stored registration.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Reader-Registration"), null);
		db.execSQL("CREATE TABLE registration (email TEXT, password TEXT)");
		db.execSQL("INSERT INTO registration VALUES ('reader@example.com', 'secret')");
		db.close();
		app.boot();
		// Polls up to 20 settle passes and does not assert itself, so a launch login that never
		// happens only surfaces later through the welcome-text check.
		for (int i = 0; i < 20 && !Environment.getInstance().optBoolean("is_logged_in"); i++) {
			app.settle();
		}
		// containsValue scans every stored value, so the password must not appear under any key.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ralnotor_login", Context.MODE_PRIVATE).getAll().containsValue("secret"));
		app.step("url:" + BASE + "members.json");
		String screen = app.screen("members");
		assertTrue(screen, screen.contains("Welcome, reader@example.com.") && !screen.contains("Members only"));
		assertTrue(screen, screen.contains("<a href=\"" + BASE + "modal/login.json#Logout\">Log out</a>"));

		app.step("link:" + BASE + "modal/login.json#Logout");
		assertTrue(app.screen("logout"), app.screen("logout").contains("You are logged out"));
		app.step("link:tropo://module/#Dismiss");
		app.step("url:" + BASE + "modal/login.json");
		// A known email with a wrong password must be answered through ralnotor.login_error; the
		// next step pairs an unknown email with the right password.
		app.step("link:tropo://module/#Login?email=reader%40example.com&password=wrong");
		assertTrue(lastJs(), awaitJs("ralnotor.login_error") && lastJs().contains("Wrong email or password"));
		app.step("link:tropo://module/#Login?email=lapsed%40example.com&password=secret");
		assertTrue(lastJs(), awaitJs("no subscription"));

		app.step("link:tropo://module/#Register");
		assertTrue(app.screen("register"), app.screen("register").contains("<h1>Register</h1>"));
		app.step("link:tropo://module/#Register?json=%7B%22request%22%3A%7B%22email%22%3A%22new%40example.com%22%2C%22password%22%3A%22pw%22%7D%7D");
		assertTrue(lastJs(), awaitJs("ralnotor.login',{\"user_email\":\"new@example.com"));
		app.step("link:tropo://module/#Dismiss");
		app.step("url:" + BASE + "members.json");
		screen = app.screen("members again");
		assertTrue(screen, screen.contains("Welcome, new@example.com."));

		// Logs out by opening the URL rather than following a link, then registers a second
		// account without reopening the register form.
		app.step("url:" + BASE + "modal/login.json#Logout");
		app.step("link:tropo://module/#Register?json=%7B%22request%22%3A%7B%22email%22%3A%22zoe%40example.org%22%2C%22password%22%3A%22pw%22%7D%7D");
		assertTrue(lastJs(), awaitJs("ralnotor.login',{\"user_email\":\"zoe@example.org"));
	}

	/** The login and registration requests run in AsyncTasks, which settle does not wait for. */
	private boolean awaitJs(String part) {
		// Gives up after 20 settles; the final check is returned so the caller's assertion reports
		// the outcome.
		for (int i = 0; i < 20 && !lastJs().contains(part); i++) {
			app.settle();
		}
		return lastJs().contains(part);
	}

	private String lastJs() {
		// String.valueOf turns a null URL, from a WebView that has loaded nothing, into "null", so
		// contains never fails on null.
		return String.valueOf(shadowOf((WebView) app.find("html")).getLastLoadedUrl());
	}
}
