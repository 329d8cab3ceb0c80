/*
 * Boots the app, checks that the drawer's items are not on screen yet, then opens the drawer
 * without animation and sets a badge through a track_message link. A tap on the Chrome item must
 * then load chrome/a.html.
 */
package com.ralnotor.troposphere.chrome;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The drawer menu of config basement_menu: opened by a swipe, badges by basement_menu.set_badge, an item jumps. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";

	@Rule
	public Start app = new Start();

	@Test
	public void drawerItemsBadgeAndJump() throws Exception {
		app.boot();
		// With the drawer closed, its Chrome item is not among the screen's texts.
		assertTrue(!app.screen("boot").contains("text: Chrome\n"));
		((DrawerLayout) app.activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		// openDrawer with false skips the animation, and one settle lets layout run before the
		// screen is read.
		app.settle();
		// The params are URL-encoded {"item_name":"chrome","text":"3"}, so the badge text 3 must
		// follow the Chrome item in the dump.
		app.step("link:http://troposphere/track_message?message=basement_menu.set_badge&params=%7B%22item_name%22%3A%22chrome%22%2C%22text%22%3A%223%22%7D");
		String open = app.screen("open");
		assertTrue(open, open.contains("text: Home\ntext: Chrome\ntext: 3\n"));

		app.step("tap:Chrome");
		String chrome = app.screen("chrome");
		assertTrue(chrome, chrome.contains("url: " + BASE + "chrome/a.html\n"));
	}
}
