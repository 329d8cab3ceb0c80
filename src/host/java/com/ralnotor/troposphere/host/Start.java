package com.ralnotor.troposphere.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.server.ContentServer;
import com.ralnotor.troposphere.views.HtmlView;

import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host of the app: starts the content server stand-in and the activity under Robolectric,
 * lets it run until the first jump ends, then performs the steps of the system property "steps"
 * (separated by "|"), printing the screen and writing a PNG of the window after each.
 * Run: mvn -q test -Dtest=Start -Dsteps='link:http://...|back'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowVideoPlayback.class, ShadowWebViewContent.class})
public class Start implements TestRule {
	// This is wall-clock time per settle, not looper time.
	private static final long JUMP_TIMEOUT_MS = 30000;

	private ActivityController<TroposphereActivity> running;
	/** An activity of the app's own that the app started over the main one, while it shows. */
	private ActivityController<? extends Activity> over;
	/** Whether the main activity is stopped (in the background, or under another): its windows are not on the screen. */
	private boolean stopped;

	public TroposphereActivity activity;
	private int shots;
	private CharSequence lastToast;
	private boolean firstRun = true;
	private String network = "mobile";
	private static boolean httpSet;

	@Test
	public void run() throws Exception {
		// The qualifiers must be set before boot, because they only apply to activities created
		// after them.
		if ("tablet".equals(System.getProperty("layout"))) {
			tablet();
		}
		if (!System.getProperty("network", "").isEmpty()) {
			network(System.getProperty("network"));
		}
		boot();
		System.out.println(screen("boot"));
		// Empty pieces, such as from a trailing "|" or an unset property, are skipped.
		for (String step : System.getProperty("steps", "").split("\\|")) {
			if (!step.trim().isEmpty()) {
				step(step.trim());
				System.out.println(screen(step.trim()));
			}
		}
	}

	/** Starts the content server and the app, and waits for the first jump to end. */
	public void boot() throws Exception {
		// The network is applied again so the content server is running or stopped as the current
		// kind requires.
		network(network);
		androidHttp();
		launch();
	}

	/**
	 * Android's HttpURLConnection writes a POST's body without setDoOutput(true), as the analytics library sends
	 * its hits; the JVM's refuses one not opened for output, so the host's are (a GET stays a GET).
	 */
	private static void androidHttp() throws IOException {
		// URL.setURLStreamHandlerFactory throws an Error on a second call in the same JVM, so it
		// is set once per JVM, not once per test.
		if (httpSet) {
			return;
		}
		httpSet = true;
		final URL jvm = new URL("http://localhost/"); // made before the factory: it holds the JVM's own http handler
		// Returning null for every other protocol leaves those to the JVM's default handlers.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				// The spec has the context URL's protocol, so the new URL reuses the context's JVM
				// handler and does not recurse into this factory.
				URLConnection connection = new URL(jvm, url.toString()).openConnection();
				connection.setDoOutput(true);
				return connection;
			}

			@Override
			protected int getDefaultPort() {
				return 80;
			}
		});
	}

	/** The tablet's screen: a wide, large, landscape display. */
	public void tablet() {
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-mdpi");
	}

	/** The device's connectivity (wifi, mobile or off, when the content server is out of reach), and its sticky broadcast (a receiver registered later gets it too). */
	public void network(String kind) throws IOException {
		network = kind;
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = networkInfo(ConnectivityManager.TYPE_WIFI, kind.equals("wifi"));
		NetworkInfo mobile = networkInfo(ConnectivityManager.TYPE_MOBILE, kind.equals("mobile"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// With "off", or any unknown kind, there is no active network.
		shadowOf(cm).setActiveNetworkInfo(kind.equals("wifi") ? wifi : kind.equals("mobile") ? mobile : null);
		if (kind.equals("off")) {
			ContentServer.stop();
		} else {
			ContentServer.start();
		}
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static NetworkInfo networkInfo(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** In a test, boots as on the first run, when no region has been chosen yet. */
	public void firstRun() {
		firstRun = true;
	}

	/** Starts the activity as the launcher does and waits for the first jump. */
	public void launch() {
		if (!firstRun) {
			// A returning user has a stored region. "US" is seeded so the app skips the region
			// choice.
			RuntimeEnvironment.getApplication().getSharedPreferences("select_region.region", Context.MODE_PRIVATE)
					.edit().putString("region", "US").commit();
		}
		// The view animations run as on a device, in frames (settle's): their listeners see them start and end.
		ShadowView.setUseRealViewAnimations(true);
		// These give the app's market links and image picks an activity that resolves them.
		install("store", new IntentFilter(Intent.ACTION_VIEW), "market", null);
		install("gallery", new IntentFilter(Intent.ACTION_PICK), null, "image/*");
		// setup() takes the activity through create, start, resume and visible.
		running = Robolectric.buildActivity(TroposphereActivity.class).setup();
		activity = running.get();
		settle();
	}

	/** Installs an app of the device whose activity answers intents of this action, and of this scheme or type. */
	private static void install(String name, IntentFilter filter, String scheme, String type) {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		packages.addActivityIfNotPresent(component);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		} else {
			try {
				filter.addDataType(type);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new IllegalArgumentException(e);
			}
		}
		packages.addIntentFilterForActivity(component, filter);
	}

	/**
	 * As a rule of a test (@Rule public Start app = new Start()), ends the app after the test, since the
	 * app's statics outlive it. A test starts as a returning user who chose a region before, unless it
	 * calls firstRun() before boot.
	 */
	@Override
	public Statement apply(final Statement base, Description description) {
		// apply runs only when this class is used as a rule. When run() is the test itself,
		// firstRun stays true.
		firstRun = false;
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				try {
					base.evaluate();
				} finally {
					if (running != null) {
						// The activity is ended even when the test fails, since the app's statics
						// would carry into the next test.
						running.pause().stop().destroy();
					}
				}
			}
		};
	}

	/** Performs one step as a user would, and waits for what it started to end. */
	public void step(String step) throws Exception {
		int colon = step.indexOf(':');
		String verb = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? "" : step.substring(colon + 1);
		switch (verb) {
			case "link": {
				// The link goes through the top-most HtmlView's WebViewClient, as a tapped link in
				// the page would.
				HtmlView html = visibleHtmlViews().get(0);
				shadowOf((WebView) html).getWebViewClient().shouldOverrideUrlLoading(html, arg);
			} break;
			case "url":
				navigationManager().handleUrl(arg);
				break;
			case "back":
				pressKey(KeyEvent.KEYCODE_BACK);
				break;
			case "key":
				// Both "ENTER" and "KEYCODE_ENTER" are accepted.
				pressKey(KeyEvent.keyCodeFromString(arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg));
				break;
			case "click":
				find(arg).performClick();
				break;
			case "tap":
				// Only "x,y" with digits alone is a screen point. Anything else is text to tap.
				if (arg.matches("\\d+,\\d+")) {
					int comma = arg.indexOf(',');
					tap(Float.parseFloat(arg.substring(0, comma)), Float.parseFloat(arg.substring(comma + 1)));
				} else {
					tapText(arg);
				}
				break;
			case "text": {
				// The argument is "id=value". Without '=', the substring call throws.
				int eq = arg.indexOf('=');
				EditText field = (EditText) find(arg.substring(0, eq));
				field.requestFocus();
				field.setText(arg.substring(eq + 1));
			} break;
			case "swipe": {
				// lastIndexOf splits "id:left" at its last colon, so the direction is what follows
				// it.
				int colon2 = arg.lastIndexOf(':');
				swipe(find(arg.substring(0, colon2)), arg.substring(colon2 + 1));
			} break;
			case "menu":
				selectMenuItem(arg);
				break;
			case "network":
				network(arg);
				break;
			case "home":
				// Home is a round trip: stop, settle, then restart and resume.
				running.pause().stop();
				settle();
				running.restart().resume();
				settle();
				break;
			case "background":
				// The activity stays stopped. Its windows leave roots() until activities() sees it
				// started again.
				running.pause().stop();
				stopped = true;
				break;
			case "relaunch":
				// finish() comes before destroy so the activity is torn down as finishing, and
				// launch() then creates a new one.
				activity.finish();
				running.pause().stop().destroy();
				launch();
				break;
			case "pick":
				// This answers the latest startActivityForResult with the file's absolute URI, as
				// a picker app would.
				shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
						new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
				break;
			case "alarm": {
				// The next alarm is fired by starting its service directly. The host then waits up
				// to 100 x 50 ms = 5 s for the service to stop itself.
				Intent intent = shadowOf(shadowOf(alarmManager()).getNextScheduledAlarm().operation).getSavedIntent();
				Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
						.create().startCommand(0, 1).get();
				for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
					Thread.sleep(50);
				}
			} break;
			case "notification":
				notification(arg).contentIntent.send();
				break;
			default:
				throw new IllegalArgumentException("Unknown step: " + step);
		}
		settle();
	}

	/**
	 * Runs the main looper, advancing its clock, while the background threads run, until the jump ends.
	 * Draws each animated view, and each view removed while it animated, as a frame would, since no frame draws
	 * here: the animation runs, and ends.
	 */
	@SuppressWarnings("unchecked")
	public void settle() {
		long end = System.currentTimeMillis() + JUMP_TIMEOUT_MS;
		int quiet = 0;
		// The loop ends after 10 quiet rounds in a row, each 50 ms of looper clock and 20 ms of
		// real sleep, or at the timeout.
		while (System.currentTimeMillis() < end && quiet < 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			activities();
			List<View> views = new ArrayList<View>();
			for (View root : roots()) {
				collect(root, views);
			}
			for (View view : views) {
				if (view.getAnimation() != null && view.getParent() instanceof ViewGroup) {
					frame((ViewGroup) view.getParent(), view);
				}
				// A removed view still animating out is drawn by its former parent until its animation ends (then detached).
				List<View> leaving = view instanceof ViewGroup ? (List<View>) declared(ViewGroup.class, view, "mDisappearingChildren") : null;
				// The list is copied because drawing can end an animation and detach the view,
				// which changes mDisappearingChildren.
				for (View gone : leaving == null ? new ArrayList<View>() : new ArrayList<View>(leaving)) {
					frame((ViewGroup) view, gone);
				}
			}
			try {
				// The real sleep gives background threads (fetches, the content server) time to
				// post their results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			NavigationManager manager = navigationManager();
			// Before a NavigationManager exists, the app counts as busy until its config error
			// dialog shows.
			boolean busy = manager == null ? !configErrorShown() : manager.isJumping();
			quiet = busy ? 0 : quiet + 1;
		}
		// A last idle runs whatever is due at the final clock time.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The device's part in the app's own activities: one the app starts shows over the main one (paused and stopped),
	 * which comes back when it finishes; the main one started while stopped comes back to the front.
	 */
	private void activities() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		// Only the app's own activities are consumed here. Others, such as the store or gallery,
		// stay queued so screen() prints them as intents.
		if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent.getComponent().getClassName().equals(activity.getClass().getName())) {
				if (stopped) {
					running.restart().resume();
					stopped = false;
				}
			} else {
				// The device's order is kept: the main activity pauses, the new one starts and
				// resumes, then the main one stops.
				running.pause();
				try {
					over = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				running.stop();
				stopped = true;
			}
		}
		// When the activity on top finishes, it pauses before the main one resumes. It stops and
		// is destroyed after.
		if (over != null && over.get().isFinishing()) {
			over.pause();
			running.restart().resume();
			stopped = false;
			over.stop().destroy();
			over = null;
		}
	}

	/** Settles until the screen shows text, for what settle does not wait for (AsyncTasks, later downloads). */
	public String screenWith(String text) throws Exception {
		String screen = screen(text);
		// This retries up to 20 settles.
		for (int i = 0; i < 20 && !screen.contains(text); i++) {
			settle();
			screen = screen(text);
		}
		return screen;
	}

	public NavigationManager navigationManager() {
		return (NavigationManager) field(activity, "navigationManager");
	}

	private boolean configErrorShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing();
	}

	private void pressKey(int keyCode) {
		// Keys go to the activity on top, or to a showing dialog on the screen. The last such
		// dialog in the shown list wins.
		Window window = (over != null ? over.get() : activity).getWindow();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && roots().contains(dialog.getWindow().getDecorView())) {
				window = dialog.getWindow();
			}
		}
		window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** A tap on the visible text, at the middle of the text, the top-most one (drawn last) in the top-most window that shows it. */
	private void tapText(String text) {
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			List<View> shown = new ArrayList<View>();
			collect(roots.get(i), shown);
			for (int j = shown.size() - 1; j >= 0; j--) {
				if (!(shown.get(j) instanceof TextView) || withText(shown.get(j), text) == null) {
					continue;
				}
				TextView view = (TextView) shown.get(j);
				int[] at = new int[2];
				view.getLocationInWindow(at);
				Layout layout = view.getLayout();
				// withText matched the whole text, so half its length is about its middle
				// character.
				int offset = text.length() / 2;
				int line = layout.getLineForOffset(offset);
				float x = at[0] + view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
				// The y value is the vertical middle of the line that holds that character.
				float y = at[1] + view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
				// The points are window coordinates, as the window's root view takes them.
				touch(roots.get(i), x, y, x, y, 1);
				return;
			}
		}
		throw new IllegalArgumentException("No visible text " + text);
	}

	/** A tap at that point of the screen, in the top-most window there. */
	private void tap(float x, float y) {
		List<View> roots = roots();
		int[] at = new int[2];
		for (int i = roots.size() - 1; i >= 0; i--) {
			roots.get(i).getLocationOnScreen(at);
			// Screen coordinates are made relative to the window. A point with no window under it
			// taps nothing.
			if (x >= at[0] && y >= at[1] && x < at[0] + roots.get(i).getWidth() && y < at[1] + roots.get(i).getHeight()) {
				touch(roots.get(i), x - at[0], y - at[1], x - at[0], y - at[1], 1);
				return;
			}
		}
	}

	/** A drag across the view, from near one edge to near the other, left, right, up or down. */
	private static void swipe(View view, String direction) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float near = 0.1f;
		float far = 0.9f;
		// For example, "left" on a view 1000 px wide drags from x 900 to x 100 at mid-height.
		// "down" drags from 10% to 90% of the height.
		float x = at[0] + view.getWidth() * (direction.equals("left") ? far : direction.equals("right") ? near : 0.5f);
		float y = at[1] + view.getHeight() * (direction.equals("down") ? near : direction.equals("up") ? far : 0.5f);
		float toX = at[0] + view.getWidth() * (direction.equals("left") ? near : direction.equals("right") ? far : 0.5f);
		float toY = at[1] + view.getHeight() * (direction.equals("down") ? far : direction.equals("up") ? near : 0.5f);
		// Eight moves give a down, seven moves and an up, spanning 80 ms.
		touch(view.getRootView(), x, y, toX, toY, 8);
	}

	/** Touches the window down at x,y, moves in steps to toX,toY and lifts there, 10 ms a step. */
	private static void touch(View root, float x, float y, float toX, float toY, int moves) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= moves; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float part = (float) i / moves;
			MotionEvent event = MotionEvent.obtain(down, down + 10 * i, action, x + (toX - x) * part, y + (toY - y) * part, 0);
			root.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The posted notification with this title. */
	private static Notification notification(String title) {
		for (Notification notification : notifications()) {
			// String.valueOf turns a missing title into "null", which only the title "null"
			// matches.
			if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return notification;
			}
		}
		throw new IllegalArgumentException("No notification " + title);
	}

	/** An intent as the screen prints it: its action, data, text, class, and the intent it wraps. */
	private static String describe(Intent intent) {
		Intent wrapped = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		String out = "";
		for (String part : new String[] {intent.getAction(), intent.getDataString(), text == null ? null : "text=" + text,
				intent.getComponent() == null ? null : intent.getComponent().getShortClassName(), wrapped == null ? null : "[" + describe(wrapped) + "]"}) {
			// Parts are joined by single spaces, and null parts are left out.
			out += part == null ? "" : (out.isEmpty() ? "" : " ") + part;
		}
		return out;
	}

	private void selectMenuItem(String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new IllegalArgumentException("No menu item " + title);
	}

	/** The visible view with this id name, in the top-most window that has one. */
	public View find(String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View view = roots.get(i).findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		throw new IllegalArgumentException("No visible view " + idName);
	}

	/** The TextView below view (or view itself) whose whole text is text (images in the text aside), or null. */
	public static TextView withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().replace("\uFFFC", "").trim())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The visible HtmlViews, those of the top-most window first. */
	public List<HtmlView> visibleHtmlViews() {
		List<View> views = new ArrayList<View>();
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			collect(roots.get(i), views);
		}
		List<HtmlView> result = new ArrayList<HtmlView>();
		for (View view : views) {
			if (view instanceof HtmlView) {
				result.add((HtmlView) view);
			}
		}
		return result;
	}

	/** The windows on the screen (those of the main activity and its dialogs not while it is stopped), the top-most last. */
	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		for (String name : global.getViewRootNames()) {
			View root = global.getRootView(name);
			if (root != null && root.isShown()
					&& !(stopped && ((WindowManager.LayoutParams) root.getLayoutParams()).token == activity.getWindow().getAttributes().token)) {
				roots.add(root);
			}
		}
		return roots;
	}

	private static void collect(View view, List<View> out) {
		if (!view.isShown()) {
			return;
		}
		out.add(view);
		// A WebView's children are not walked. Its content shows as the "html" line instead.
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** What the screen shows: the URL, the visible controllers, each HtmlView's HTML, texts, dialogs, toasts, and what the app asked of the device. */
	public String screen(String title) throws Exception {
		StringBuilder out = new StringBuilder("==== ").append(title).append('\n');
		NavigationManager manager = navigationManager();
		if (manager != null) {
			Object state = field(manager, "currentState");
			// The current state is read as a Map with a "url" key.
			out.append("url: ").append(state == null ? null : ((java.util.Map<?, ?>) state).get("url")).append('\n');
			out.append("controllers:");
			for (Controller controller : (List<Controller>) field(manager, "controllers")) {
				if (controller.isVisible()) {
					out.append(' ').append(controller.getClass().getSimpleName());
				}
			}
			Controller error = (Controller) field(manager, "errorController");
			if (error != null && error.isVisible()) {
				out.append(' ').append(error.getClass().getSimpleName());
			}
			out.append('\n');
		}
		List<View> views = new ArrayList<View>();
		for (View root : roots()) {
			collect(root, views);
		}
		for (View view : views) {
			if (view instanceof HtmlView) {
				out.append("html: ").append(shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? null
						: shadowOf((WebView) view).getLastLoadDataWithBaseURL().data).append('\n');
			} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.append("text: ").append(((TextView) view).getText()).append('\n');
			}
		}
		// This drains the started-activity queue, so each intent is printed once.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			out.append("intent: ").append(describe(intent)).append('\n');
		}
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			out.append("alarm: ").append(new java.util.Date(alarm.triggerAtTime)).append(' ')
					.append(describe(shadowOf(alarm.operation).getSavedIntent())).append('\n');
		}
		for (Notification notification : notifications()) {
			out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append('\n');
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && roots().contains(dialog.getWindow().getDecorView())) {
			out.append("dialog: ").append(dialog.getClass().getName()).append('\n');
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		// A toast is printed only when its text differs from the last one printed. The same text
		// twice in a row prints once.
		if (toast != null && !toast.equals(lastToast)) {
			out.append("toast: ").append(toast).append('\n');
			lastToast = toast;
		}
		out.append("png: ").append(png()).append('\n');
		return out.toString();
	}

	/** Draws every visible window, each at its place on the screen, into target/screen-N.png. */
	private String png() throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Before the first layout the window has no size, and the line reads "png: null".
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			return null;
		}
		// The bitmap is the size of the main window, so any part of another window beyond it is
		// clipped.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int[] location = new int[2];
		for (View root : roots()) {
			root.getLocationOnScreen(location);
			canvas.save();
			canvas.translate(location[0], location[1]);
			root.draw(canvas);
			canvas.restore();
		}
		// Shots are numbered across the whole run. The target directory must already exist.
		File file = new File("target/screen-" + (++shots) + ".png");
		FileOutputStream stream = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		return file.getPath();
	}

	/** The parent's drawing of an animated view in a frame: the animation steps to now, and ends at its end (View.onAnimationEnd). */
	private static void frame(ViewGroup parent, View view) {
		try {
			Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
			drawChild.setAccessible(true);
			// The 1x1 canvas discards the drawing. Only the drawing time matters, since it steps
			// the animation to now.
			drawChild.invoke(parent, new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), view, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object field(Object target, String name) {
		return declared(target.getClass(), target, name);
	}

	private static Object declared(Class<?> type, Object target, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
