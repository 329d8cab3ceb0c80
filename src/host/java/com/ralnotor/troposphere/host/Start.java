package com.ralnotor.troposphere.host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
@Config(shadows = ShadowVideoPlayback.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start implements TestRule {
	private static final long JUMP_TIMEOUT_MS = 30000;

	private ActivityController<TroposphereActivity> running;

	public TroposphereActivity activity;
	private int shots;
	private CharSequence lastToast;
	private boolean firstRun = true;

	@Test
	public void run() throws Exception {
		boot();
		System.out.println(screen("boot"));
		for (String step : System.getProperty("steps", "").split("\\|")) {
			if (!step.trim().isEmpty()) {
				step(step.trim());
				System.out.println(screen(step.trim()));
			}
		}
	}

	/** Starts the content server and the app, and waits for the first jump to end. */
	public void boot() throws Exception {
		ContentServer.start();
		launch();
	}

	/** In a test, boots as on the first run, when no region has been chosen yet. */
	public void firstRun() {
		firstRun = true;
	}

	/** Starts the activity as the launcher does and waits for the first jump. */
	public void launch() {
		if (!firstRun) {
			RuntimeEnvironment.getApplication().getSharedPreferences("select_region.region", Context.MODE_PRIVATE)
					.edit().putString("region", "US").commit();
		}
		running = Robolectric.buildActivity(TroposphereActivity.class).setup();
		activity = running.get();
		settle();
	}

	/**
	 * As a rule of a test (@Rule public Start app = new Start()), ends the app after the test, since the
	 * app's statics outlive it. A test starts as a returning user who chose a region before, unless it
	 * calls firstRun() before boot.
	 */
	@Override
	public Statement apply(final Statement base, Description description) {
		firstRun = false;
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				try {
					base.evaluate();
				} finally {
					if (running != null) {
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
				pressKey(KeyEvent.keyCodeFromString(arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg));
				break;
			case "click":
				find(arg).performClick();
				break;
			case "text": {
				int eq = arg.indexOf('=');
				((EditText) find(arg.substring(0, eq))).setText(arg.substring(eq + 1));
			} break;
			case "menu":
				selectMenuItem(arg);
				break;
			default:
				throw new IllegalArgumentException("Unknown step: " + step);
		}
		settle();
	}

	/** Runs the main looper, advancing its clock, while the background threads run, until the jump ends. */
	public void settle() {
		long end = System.currentTimeMillis() + JUMP_TIMEOUT_MS;
		int quiet = 0;
		while (System.currentTimeMillis() < end && quiet < 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			NavigationManager manager = navigationManager();
			boolean busy = manager == null ? !configErrorShown() : manager.isJumping();
			quiet = busy ? 0 : quiet + 1;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settles until the screen shows text, for what settle does not wait for (AsyncTasks, later downloads). */
	public String screenWith(String text) throws Exception {
		String screen = screen(text);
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
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing();
	}

	private void pressKey(int keyCode) {
		Window window = activity.getWindow();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				window = dialog.getWindow();
			}
		}
		window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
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

	/** The TextView below view (or view itself) whose whole text is text, or null. */
	public static TextView withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		for (String name : global.getViewRootNames()) {
			View root = global.getRootView(name);
			if (root != null && root.isShown()) {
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
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** What the screen shows: the URL, the visible controllers, each HtmlView's HTML, texts, dialogs and toasts. */
	public String screen(String title) throws Exception {
		StringBuilder out = new StringBuilder("==== ").append(title).append('\n');
		NavigationManager manager = navigationManager();
		if (manager != null) {
			Object state = field(manager, "currentState");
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
		CharSequence toast = ShadowToast.getTextOfLatestToast();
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
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			return null;
		}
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
		File file = new File("target/screen-" + (++shots) + ".png");
		FileOutputStream stream = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		return file.getPath();
	}

	private static Object field(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
