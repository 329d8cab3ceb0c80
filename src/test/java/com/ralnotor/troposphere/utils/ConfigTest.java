/*
 * Boots the app so Config holds its configuration, then checks lookups by dotted path with
 * bracketed array indexes, opt with defaults, and the typed getters. It ends with a missing key,
 * which makes getInt return -1 and puts up an alert dialog once app.settle() has run.
 */
package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Config key lookup: paths with indexes, typed getters, defaults, and a missing required key. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Rule
	public Start app = new Start();

	@Test
	public void keysAreLookedUpByPathAndAMissingRequiredKeyIsAConfigError() throws Exception {
		app.boot();
		// A bracket inside the path picks an array element, so controllers[1].class_name matches
		// walking the array by hand.
		assertEquals(Config.getArray("controllers").getJSONObject(1).getString("class_name"), Config.getString("controllers[1].class_name"));
		assertEquals("Error", Config.getString("error_controller.class_name"));
		assertEquals("Page not found", Config.opt("lang.error.http.404", "none"));
		assertEquals(Integer.valueOf(7), Config.opt("lang.error.nothing", 7));
		assertEquals(1, Config.getInt("indicator_delay"));
		// A numeric value read as a string comes back empty, and no dialog exists at this point.
		assertEquals("", Config.getString("indicator_delay"));
		assertNull(ShadowDialog.getLatestDialog());

		assertEquals(-1, Config.getInt("no_such_key"));
		app.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}
}
