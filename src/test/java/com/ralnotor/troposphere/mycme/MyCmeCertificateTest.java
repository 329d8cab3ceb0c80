/*
 * Logs in through the login modal, then opens the account page and follows the certificate link
 * for course 101. The certificate screen must show a page container with exactly one rendered
 * page. The test then taps the email link and checks both the confirmation text and that the email
 * service recorded a send for the account address and course. Each asynchronous step is followed
 * by waitFor or a settle loop capped at 50 rounds.
 */
package com.ralnotor.troposphere.mycme;

import android.view.ViewGroup;

import com.ralnotor.troposphere.host.ShadowPdfRenderer;
import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.server.CertificateEmailService;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A logged-in user's certificate of a finished course: its PDF shown as page images (the renderer a stand-in), then emailed to the account's address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class MyCmeCertificateTest {
	@Rule
	public Start app = new Start();

	@Test
	public void showsTheCertificateAndEmailsIt() throws Exception {
		app.boot();
		app.step("url:http://live.config.example/app/4.2/content/modal/haymarket.json");
		app.step("link:tropo://module/#Login?email_address=doctor%40example.com&password=secret");
		// Waits for the login controller to leave the screen, then separately for user_email to be
		// set, since the two can finish at different times.
		waitFor("url:", "HaymarketLoginController", false);
		for (int i = 0; i < 50 && Environment.getInstance().get("user_email") == null; i++) {
			app.settle();
		}

		app.step("link:http://live.config.example/app/4.2/content/account.json");
		String history = app.screenWith("Course 101");
		// The history entry for course 101 must link to its certificate URL.
		assertTrue(history, history.contains("<a href=\"http://live.config.example/app/4.2/mycme/certificate/101\">Certificate</a>"));
		app.step("link:http://live.config.example/app/4.2/mycme/certificate/101");
		waitFor("certificate", "MyCmeCertificateController", true);
		// The container is looked up by its resource name "certificate" through getIdentifier, not
		// by a generated id constant.
		ViewGroup pages = (ViewGroup) app.activity.findViewById(app.activity.getResources().getIdentifier("certificate", "id", app.activity.getPackageName()));
		// The pages are rendered asynchronously, so the loop settles until the container is
		// visible.
		for (int i = 0; i < 50 && !pages.isShown(); i++) {
			app.settle();
		}
		String shown = app.screen("certificate");
		// One child view is expected, meaning one page image.
		assertTrue(shown, pages.isShown() && pages.getChildCount() == 1);
		assertTrue(shown, shown.contains("<b>Certificate</b>") && shown.contains("#EmailCertificate\">Email</a>"));

		app.step("link:tropo://module/#EmailCertificate");
		String sent = waitFor("sent", "The certificate was sent to doctor@example.com.", true);
		assertTrue(sent, CertificateEmailService.SENT.contains("doctor@example.com course 101"));
	}

	/** Settles until the screen shows the text (or no longer does), and returns that screen. */
	private String waitFor(String title, String text, boolean shown) throws Exception {
		String screen = app.screen(title);
		// The loop stops as soon as the presence of the text matches shown, or after 50 rounds.
		for (int i = 0; i < 50 && screen.contains(text) != shown; i++) {
			app.settle();
			screen = app.screen(title);
		}
		// The screen is the failure message, so a timeout prints what was last shown.
		assertEquals(screen, shown, screen.contains(text));
		return screen;
	}
}
