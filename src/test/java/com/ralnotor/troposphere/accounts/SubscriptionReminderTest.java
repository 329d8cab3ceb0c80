/*
 * Seeds a subscription trial in the auto_subscription preferences, boots the app and checks that
 * the launch screen shows the reminder controller with its days-left count. It then cancels the
 * reminder and opens the store page, where the reminder must be gone and the subscription reported
 * as active.
 */
package com.ralnotor.troposphere.accounts;

import android.content.Context;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionReminderTest {
	/**
	 * The L makes this a long, so 25 * DAY (2,160,000,000) does not overflow int, whose maximum is
	 * 2,147,483,647.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Rule
	public Start app = new Start();

	@Test
	public void trialEndingInFiveDaysIsPublishedAndRemindedAtLaunch() throws Exception {
		long now = System.currentTimeMillis();
		// The trial started 25 days ago and ends one minute short of five days ahead. The screen
		// must still read "5 days left", so the remaining 4 days 23 h 59 min are not cut down to
		// 4. commit writes synchronously, before boot.
		RuntimeEnvironment.getApplication().getSharedPreferences("auto_subscription", Context.MODE_PRIVATE).edit()
				.putLong("started_at", now - 25 * DAY).putLong("ends_at", now + 5 * DAY - 60000).commit();
		app.boot();
		String screen = app.screen("boot");
		assertTrue(screen, screen.contains("SubscriptionReminderController") && screen.contains("5 days left"));
		app.step("link:http://live.config.example/app/4.2/content/modal/reminder.json#Cancel");
		app.step("url:http://live.config.example/app/4.2/content/store.json");
		screen = app.screen("store");
		assertTrue(screen, !screen.contains("SubscriptionReminderController") && screen.contains("Subscription active: true"));
	}
}
