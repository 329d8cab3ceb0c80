/*
 * Launches the app through the Start rule and checks that the most recent dialog carries the
 * configuration error message.
 */
package com.ralnotor.troposphere;

import android.app.AlertDialog;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigErrorTest {
	@Rule
	public Start app = new Start();

	@Test
	public void unreachableConfigShowsTheConfigurationError() throws Exception {
		app.launch();
		// ShadowDialog keeps the last dialog shown, so this is the one the launch opened last.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Application configuration error.", shadowOf(dialog).getMessage().toString());
	}
}
