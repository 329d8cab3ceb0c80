/*
 * Tests sharing, local notifications and the review prompt on one booted app, in a fixed order. A
 * share link must open a chooser whose inner intent's text is the title and URL joined by a space.
 * Schedule links carry URL-encoded JSON with an id, a date in seconds and an alert, and the test
 * reads AlarmManager's next alarm and the number of posted notifications. The "alarm",
 * "background" and "notification:" steps fire the alarm, move the app to the background and tap
 * the notification, and the last part clicks rate_now and expects the market URL.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** app.share opens the chooser; the review prompt after the configured starts; a scheduled notification, shown and tapped, in the foreground and from the background. */
@RunWith(RobolectricTestRunner.class)
public class ShareReviewNotificationsTest {
	private static final String BASE = "http://live.config.example/app/4.2/";
	private static final String REVIEW_URL = "market://details?id=com.ralnotor.troposphere";

	@Rule
	public Start app = new Start();

	@Test
	public void shareReviewAndLocalNotification() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		app.boot();

		app.step("link:" + BASE + "content/links.html");
		app.step("link:http://troposphere/share?url=" + URLEncoder.encode(BASE + "content/article.json", "UTF-8") + "&title=Article");
		Intent chooser = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Article " + BASE + "content/article.json", send.getStringExtra(Intent.EXTRA_TEXT));

		// The date is in seconds, one minute ahead, while AlarmManager counts milliseconds, which
		// is why the expected trigger time is date * 1000.
		long date = System.currentTimeMillis() / 1000 + 60;
		app.step("link:action://localnotifications/schedule?params=" + URLEncoder.encode(
				"{\"id\":\"r1\",\"date\":" + date + ",\"alert\":\"Reminder\",\"show_in_foreground\":true}", "UTF-8"));
		assertEquals(date * 1000, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime);
		app.step("alarm");
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		app.step("notification:Reminder");
		// After the alarm fires in the foreground and the notification is tapped, no notification
		// is left posted.
		assertEquals(0, shadowOf(notifications).size());
		// Reuses id r1 with the date 4102444800 and no show_in_foreground.
		app.step("link:action://localnotifications/schedule?params=%7B%22id%22%3A%22r1%22%2C%22date%22%3A4102444800%2C%22alert%22%3A%22Reminder%22%7D");
		// an earlier alert fires in the foreground: nothing shows, and the next alert is scheduled
		app.step("link:action://localnotifications/schedule?params=%7B%22id%22%3A%22r0%22%2C%22date%22%3A" + (System.currentTimeMillis() / 1000 + 600) + "%2C%22alert%22%3A%22Soon%22%7D");
		app.step("alarm");
		assertEquals(0, shadowOf(notifications).size());
		// r0 fired first because its date was earlier, so the next alarm is r1's: 4102444800 s
		// becomes 4102444800000 ms.
		assertEquals(4102444800000L, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime);
		app.step("background");
		app.step("alarm");
		// With the app in the background, the alarm must post the notification.
		assertTrue(app.screen("background").contains("notification: Reminder\n"));
		app.step("notification:Reminder");
		String back = app.screen("back");
		// Tapping it must return the app to the foreground on the last visited page, Links, with
		// no notification left showing.
		assertTrue(back, app.activity.isForeground() && back.contains("<h1>Links</h1>") && !back.contains("notification:"));

		app.step("link:" + BASE + "content/review.html");
		String screen = app.screen("review");
		assertTrue(screen, screen.contains("If you enjoy Troposphere, please rate it.") && screen.contains("Rate Troposphere now"));
		app.step("click:rate_now");
		// The rate_now button must start an activity whose data is exactly the market details URL.
		assertEquals(REVIEW_URL, shadowOf(app.activity).getNextStartedActivity().getDataString());
	}
}
