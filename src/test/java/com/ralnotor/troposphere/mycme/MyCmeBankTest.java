/*
 * Runs the certificate-bank flow in a booted app through the Start rule's steps, which are URLs,
 * link taps, a gallery pick, a button tap and settle rounds. The test logs in, opens the logged-in
 * home page and the add-certificate form, attaches a photo, and picks a provider and a credit
 * type. It then sends the form twice. The first send has a future completion date and must be
 * refused with nothing stored. The second must close the form, show a toast and leave one stored
 * record whose fields are checked. Steps that finish on background threads are followed by settle
 * loops capped at 50 rounds.
 */
package com.ralnotor.troposphere.mycme;

import android.net.Uri;
import android.widget.TextView;

import com.ralnotor.troposphere.R;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.server.CertificateBankService;
import com.ralnotor.troposphere.utils.Environment;

import org.jsonmap.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Certificate bank, logged in: a photo from the gallery, provider and credit type chosen, the upload refused for a future date, then stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCmeBankTest {
	/**
	 * The prefix shared by the MyCME page URLs in this test.
	 */
	private static final String MYCME = "http://live.config.example/app/4.2/mycme/";

	@Rule
	public Start app = new Start();

	@Test
	public void photographsFillsInAndUploadsACertificate() throws Exception {
		app.boot();
		app.step("url:http://live.config.example/app/4.2/content/modal/haymarket.json");
		// The login link carries the credentials as URL-encoded query parameters of a module
		// fragment.
		app.step("link:tropo://module/#Login?email_address=doctor%40example.com&password=secret");
		// Login finishes asynchronously. The loop settles until the login controller is off screen
		// and user_email is set, giving up after 50 rounds.
		for (int i = 0; i < 50 && (app.screen("login").contains("HaymarketLoginController") || Environment.getInstance().get("user_email") == null); i++) {
			app.settle();
		}
		app.step("url:" + MYCME + "home.json");
		String home = app.screen("home");
		// Both the add-certificate link and the recommendations section only make sense for the
		// logged-in user.
		assertTrue(home, home.contains("modal/bank.json\">Add a certificate</a>") && home.contains("<h2>Recommended for you</h2>\n<ul><li><a href=\"" + MYCME + "courses/104/overview.json\">Heart Failure Update</a>"));
		app.step("link:" + MYCME + "modal/bank.json");
		String form = app.screen("form");
		assertTrue(form, form.contains("MyCmeBankController") && form.contains("#AddPhoto\">Add photo</a>"));

		app.step("link:tropo://module/#AddPhoto");
		// The pick step hands over an image file from the test resources as if chosen from the
		// gallery.
		app.step("pick:stubs/content/live.config.example/app/4.2/mycme/images/course.png");
		for (int i = 0; i < 50 && !app.screen("photo").contains("Photo added."); i++) {
			app.settle();
		}

		app.step("link:tropo://module/#Provider");
		// Each selection is a module link whose value is URL-encoded. The filled screen then shows
		// the chosen text as the link label.
		app.step("link:tropo://module/#SelectProvider?name=American%20Heart%20Association");
		app.step("link:tropo://module/#CreditType");
		app.step("link:tropo://module/#SelectCreditType?type=AMA%20PRA%20Category%201&id=1");
		String filled = app.screen("filled");
		assertTrue(filled, filled.contains("Photo added.") && filled.contains("#Provider\">American Heart Association</a>")
				&& filled.contains("#CreditType\">AMA PRA Category 1</a>"));

		// The JSON form state sent with #SendCertificate. completion_date is left as a %s slot for
		// String.format.
		String state = "{\"provider_name\":\"American Heart Association\",\"credit_type\":\"AMA PRA Category 1\",\"credit_type_id\":\"1\",\"completion_date\":\"%s\"}";
		app.step("link:tropo://module/#SendCertificate?form_state=" + Uri.encode(String.format(state, "2999-01-01")));
		String refused = waitFor("refused", "The completion date can't be in the future.");
		// The refusal offers a retry, and STORED must still be empty because the upload never ran.
		assertTrue(refused, refused.contains("Try again") && CertificateBankService.STORED.isEmpty());

		// The refusal is dismissed before the form is sent again.
		app.step("tap:Cancel");
		app.step("link:tropo://module/#SendCertificate?form_state=" + Uri.encode(String.format(state, "2024-05-01")));
		// Upload is asynchronous, so the loop settles until the service has stored a record, for
		// at most 50 rounds.
		for (int i = 0; i < 50 && CertificateBankService.STORED.isEmpty(); i++) {
			app.settle();
		}
		String sent = app.screen("sent");
		assertTrue(sent, !sent.contains("MyCmeBankController"));
		assertEquals("Certificate uploaded", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg)).getText().toString());
		JSONObject meta = CertificateBankService.STORED.get(0);
		assertEquals("h1", meta.getString("subscriber_id"));
		// credit_type_id was sent as the string "1" and is read back with getInt as 1.
		assertEquals(1, meta.getInt("credit_type_id"));
		// optLong falls back to 0 when the field is missing, so an absent date fails this check
		// instead of throwing.
		assertEquals(1714521600L + 43200, meta.optLong("completion_date", 0));
	}

	/**
	 * Settles up to 50 times until the text appears, then returns the last screen without
	 * asserting. The caller decides whether the text had to be there.
	 */
	private String waitFor(String title, String text) throws Exception {
		String screen = app.screen(title);
		for (int i = 0; i < 50 && !screen.contains(text); i++) {
			app.settle();
			screen = app.screen(title);
		}
		return screen;
	}
}
