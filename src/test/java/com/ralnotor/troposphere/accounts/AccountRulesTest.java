/*
 * Checks the account rules by calling Environment, SubscriptionManager, two subscription stores
 * and the login controller directly instead of booting the app. setUp builds the controllers while
 * no activity is set, then gives them a Robolectric activity and a main-looper handler. Private
 * fields are set and read by reflection. The login task's result handler is called directly with a
 * canned server answer, so no request is made.
 */
package com.ralnotor.troposphere.accounts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.controllers.AppStoreController;
import com.ralnotor.troposphere.core.controllers.AutoSubscriptionStoreController;
import com.ralnotor.troposphere.core.controllers.RALNOTORLoginController;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SubscriptionManager;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the account jobs rest on, through the app's classes without a boot. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	/**
	 * One day in milliseconds, 86,400,000; the long factor keeps 30 * DAY (2,592,000,000) from
	 * overflowing int.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private AutoSubscriptionStoreController trial;
	private AppStoreController appStore;
	private RALNOTORLoginController login;
	private Environment env;
	/**
	 * Error text from the last login error message, written by onLoginError; JUnit makes a new
	 * instance per test, so it starts null in each.
	 */
	public String lastError;

	@Before
	public void setUp() {
		// Controllers are made while no activity is set, so that Config does not try to load.
		TroposphereActivity.context = null;
		trial = new AutoSubscriptionStoreController(null);
		appStore = new AppStoreController(null);
		login = new RALNOTORLoginController(null);
		TroposphereActivity.context = Robolectric.buildActivity(TroposphereActivity.class).get();
		TroposphereActivity.handler = new Handler(Looper.getMainLooper());
		env = Environment.getInstance();
	}

	@Test
	public void criteriaNeedEveryPathToMatchAndAnArrayMeansAnyOne() {
		env.put("is_logged_in", true);
		env.put("subscription", new JSONObject("is_active", false, "product_id", "demo_monthly"));
		assertTrue(env.criteriaMet(null));
		assertTrue(env.criteriaMet(new JSONObject("is_logged_in", true)));
		// Dotted keys reach into nested objects: subscription.is_active is false, so the whole set
		// fails though is_logged_in matches.
		assertFalse(env.criteriaMet(new JSONObject("is_logged_in", true, "subscription.is_active", true)));
		assertFalse(env.criteriaMet(new JSONObject("subscription", new JSONObject("is_active", true))));
		// An array criterion matches when the value equals any element; demo_monthly is the
		// second.
		assertTrue(env.criteriaMet(new JSONObject("subscription.product_id", new org.jsonmap.JSONArray(java.util.Arrays.asList("demo_lifetime", "demo_monthly")))));
		// A key never put into the environment matches false, not true.
		assertTrue(env.criteriaMet(new JSONObject("never_set_flag", false)));
		assertFalse(env.criteriaMet(new JSONObject("never_set_flag", true)));
	}

	@Test
	public void firstActiveStoreInOrderIsPublishedOnceEveryEarlierStoreReported() {
		SubscriptionManager manager = SubscriptionManager.getInstance();
		manager.addStore(trial);
		manager.addStore(appStore);
		long start = 1700000000000L;
		manager.updateSubscription(appStore, new JSONObject("is_active", true, "start_date", start, "end_date", start + 30 * DAY));
		// appStore is active, but trial comes first in order and has not reported, so nothing
		// active is published yet.
		assertFalse(env.getJSONObject("subscription").optBoolean("is_active"));

		manager.updateSubscription(trial, new JSONObject("is_active", false, "start_date", start, "end_date", start));
		JSONObject sub = env.getJSONObject("subscription");
		assertTrue(sub.optBoolean("is_active"));
		// The published subscription is appStore's, with its end date formatted by
		// Utils.formatDate.
		assertEquals(Utils.formatDate(start + 30 * DAY), sub.getString("end_date_formatted"));

		manager.updateSubscription(appStore, new JSONObject("is_active", false, "end_date", start + DAY));
		sub = env.getJSONObject("subscription");
		assertFalse(sub.optBoolean("is_active"));
		// Once appStore turns inactive, its own end date, start + DAY, is the one published.
		assertEquals(start + DAY, sub.getLong("end_date"));
	}

	@Test
	public void trialRunsMaxDaysFromFirstLaunchAndEndsWithAPaidSubscription() throws Exception {
		set(trial, "mode", "Basic");
		set(trial, "minDays", 7);
		set(trial, "maxDays", 14);
		SubscriptionManager.getInstance().addStore(trial);
		trial.onAppLaunch();
		JSONObject sub = env.getJSONObject("subscription");
		assertTrue(sub.optBoolean("is_active"));
		// The trial runs maxDays: 14 * DAY = 1,209,600,000 ms from start to end.
		assertEquals(14 * DAY, sub.getLong("end_date") - sub.getLong("start_date"));

		long now = System.currentTimeMillis();
		// Fakes a trial begun 15 days ago that ended yesterday; commit writes synchronously, so
		// the next onAppLaunch reads it.
		TroposphereActivity.context.getSharedPreferences("auto_subscription", Context.MODE_PRIVATE).edit()
				.putLong("started_at", now - 15 * DAY).putLong("ends_at", now - DAY).commit();
		trial.onAppLaunch();
		assertFalse(env.getJSONObject("subscription").optBoolean("is_active"));

		// With the stored dates cleared, onAppLaunch starts an active trial again.
		TroposphereActivity.context.getSharedPreferences("auto_subscription", Context.MODE_PRIVATE).edit().clear().commit();
		trial.onAppLaunch();
		assertTrue(env.getJSONObject("subscription").optBoolean("is_active"));
		// Reporting an earlier active subscription turns the trial off.
		trial.onHadActiveSubscription();
		assertFalse(env.getJSONObject("subscription").optBoolean("is_active"));
	}

	@Test
	public void loginErrorsAskForLoginOnlyWhenSilentAndRequiredAndReachThePageOtherwise() throws Exception {
		NotificationCenter.addObserver(this, "ralnotor.login_error", "onLoginError");
		set(login, "loginRequired", true);

		finishLogin(true, new JSONObject("error", new JSONObject("code", "ServerError", "description", "Server error")));
		// A quiet ServerError leaves the token at 0 and sends no error message.
		assertEquals(0L, get(login, "token"));
		assertEquals(null, lastError);

		finishLogin(true, new JSONObject("error", new JSONObject("code", "NoSubscriptionError", "description", "No subscription")));
		// A quiet NoSubscriptionError still sets a token and sends no error message either.
		assertTrue((Long) get(login, "token") > 0);
		assertEquals(null, lastError);

		finishLogin(false, new JSONObject("error", new JSONObject("code", "AuthenticationError", "description", "Wrong password")));
		// A non-quiet AuthenticationError sends its description as the error and leaves the user
		// logged out.
		assertEquals("Wrong password", lastError);
		assertFalse(env.optBoolean("is_logged_in"));

		finishLogin(false, new JSONObject("response", new JSONObject()));
		// An empty response logs in with the email the task was built with.
		assertTrue(env.optBoolean("is_logged_in"));
		assertEquals("a@example.com", env.get("user_email"));
	}

	public void onLoginError(NotificationCenter.AppMessage message) {
		lastError = message.extra.getString("error");
	}

	private void finishLogin(boolean quiet, JSONObject result) throws Exception {
		Class<?> task = Class.forName(RALNOTORLoginController.class.getName() + "$LoginTask");
		Constructor<?> constructor = task.getDeclaredConstructor(RALNOTORLoginController.class, String.class, String.class, boolean.class);
		constructor.setAccessible(true);
		Method done = task.getDeclaredMethod("onPostExecute", JSONObject.class);
		done.setAccessible(true);
		// Calls onPostExecute directly with the result, so the background step and its request
		// never run.
		done.invoke(constructor.newInstance(login, "a@example.com", "pw", quiet), result);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// getDeclaredField looks only at the target's own class, not its superclasses, so each
		// field named must be declared there.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static Object get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
