/*
 * Logs a user in and bookmarks course 102 from its overview. It then opens My courses, where the
 * In progress tab is expected to be empty. In the Bookmarked tab with edit mode on, the course
 * carries a Delete link, and following it leaves the tab empty. The bookmark is added before My
 * courses is opened, so the list reads it from what the overview stored.
 */
package com.ralnotor.troposphere.mycme;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** My courses of a logged-in user (their account read from mycme/account/): a bookmarked course in the Bookmarked tab, deleted from it in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class MyCmeMyCoursesTest {
	private static final String MYCME = "http://live.config.example/app/4.2/mycme/";

	@Rule
	public Start app = new Start();

	@Test
	public void listsBookmarkedCoursesAndDeletesInEditMode() throws Exception {
		app.boot();
		app.step("url:http://live.config.example/app/4.2/content/modal/haymarket.json");
		app.step("link:tropo://module/#Login?email_address=doctor%40example.com&password=secret");
		// Settles until the login controller is gone and user_email is set, for at most 50 rounds,
		// because later pages depend on the logged-in account.
		for (int i = 0; i < 50 && (app.screen("login").contains("HaymarketLoginController") || Environment.getInstance().get("user_email") == null); i++) {
			app.settle();
		}
		app.step("url:" + MYCME + "courses/102/overview.json");
		// The bookmark is toggled on the overview of course 102, the course deleted later.
		app.step("link:http://module/#ToggleBookmark");
		app.step("url:" + MYCME + "mycourses.json");
		String inProgress = app.screen("in progress");
		// Bookmarking does not make the course in progress, so that tab is expected to show No
		// courses.
		assertTrue(inProgress, inProgress.contains("MyCmeMyCoursesController") && inProgress.contains("<h2>In progress</h2>")
				&& inProgress.contains("No courses"));
		app.step("link:http://module/#Bookmarked");
		app.step("link:http://module/#Edit");
		String edit = app.screen("edit");
		// In edit mode each bookmarked course is followed by a delete link carrying its id, and
		// Done ends edit mode.
		assertTrue(edit, edit.contains("Chemotherapy Basics</a> <a href=\"http://module/#DeleteFromBookmarked/102\">Delete</a>")
				&& edit.contains("#StopEdit\">Done</a>"));
		app.step("link:http://module/#DeleteFromBookmarked/102");
		String deleted = app.screen("deleted");
		// After deletion the Bookmarked heading stays and the empty-list text replaces the course.
		assertTrue(deleted, deleted.contains("<h2>Bookmarked</h2>") && !deleted.contains("Chemotherapy Basics") && deleted.contains("No courses"));
	}
}
