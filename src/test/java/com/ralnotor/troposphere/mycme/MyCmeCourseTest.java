/*
 * Takes course 101 from its overview through a poll, a post-test that first fails and then passes,
 * and an exit and resume. It ends by completing the course and claiming its credits. Every action
 * is a module link, and each is checked with shows, which settles until all the expected texts are
 * on screen. Answers persist across the exit, so the later submits grade the earlier answers too.
 */
package com.ralnotor.troposphere.mycme;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** A course from its overview: the poll, a failed and a passed post-test graded by the stand-in, leaving and resuming, completion and the credit claim. */
@RunWith(RobolectricTestRunner.class)
public class MyCmeCourseTest {
	/**
	 * The course modal, opened once at the start and again to resume after #Exit.
	 */
	private static final String COURSE = "http://live.config.example/app/4.2/mycme/modal/course/101.json";

	@Rule
	public Start app = new Start();

	@Test
	public void takesTheCourseAndClaimsItsCredits() throws Exception {
		app.boot();
		app.step("url:http://live.config.example/app/4.2/mycme/courses/101/overview.json");
		assertTrue(shows("Take the course"));
		app.step("link:" + COURSE);
		assertTrue(shows("MyCmeCourseController", "<h1>Blood pressure targets</h1>", "Answer the poll to go on."));
		module("#SaveAnswer?content_id=1011&question_id=601&answer_id=6012");
		module("#SubmitPoll/7011");
		// After the poll is submitted, the results with percentages and a Next link are expected.
		assertTrue(shows("Below 130/80 (100%)", "first-line drugs", ">Next</a>"));
		module("#Content/1012");
		module("#SaveAnswer?content_id=1012&question_id=501&answer_id=5011");
		module("#SaveAnswer?content_id=1012&question_id=502&answer_ids=5021,5023");
		// Questions 501 and 502 are answered but 503 is not, so the submit is expected to prompt
		// for the missing answer.
		module("#SubmitTest");
		assertTrue(shows("Please answer this question."));
		module("#Exit");
		// Reopening the course is expected to resume at the post-test and not at the first
		// content.
		app.step("link:" + COURSE);
		assertTrue(shows("<h1>Post-test</h1>"));
		module("#SaveAnswer?content_id=1012&question_id=503&answer_text=Lower%20targets");
		module("#SubmitTest");
		// With 503 now answered, the score is 50%, under the 70% pass mark, and an answer is
		// marked incorrect.
		assertTrue(shows("You scored 50%; 70% is needed to pass.", "<p>Incorrect</p>"));
		// Changing only question 501's answer raises the score to 100%.
		module("#SaveAnswer?content_id=1012&question_id=501&answer_id=5012");
		module("#SubmitTest");
		assertTrue(shows("You passed with 100%.", "Answer: Below 130/80 mmHg", "Finish the course"));
		module("#CourseComplete");
		assertTrue(shows("<h1>Course complete</h1>", "Claim 1.5 AMA PRA Category 1 credits"));
		module("#ClaimCredits?credits=1.5&activity_accrediting_id=1");
		// This test never logs in, and claiming the credits is expected to lead to a profile form
		// marked as required information.
		assertTrue(shows("Required information", "<h1>Complete your profile</h1>"));
	}

	private void module(String fragment) throws Exception {
		// Fragments are sent to the module scheme, which the app handles as in-page actions.
		app.step("link:tropo://module/" + fragment);
	}

	/** Settles until the screen shows every text (the course renders and grades on its own threads). */
	private boolean shows(String... texts) throws Exception {
		String screen = "";
		// Up to 40 rounds. Each round reads the screen once, checks every text, and settles only
		// if one is missing.
		for (int i = 0; i < 40; i++) {
			screen = app.screen("course");
			boolean all = true;
			for (String text : texts) {
				all &= screen.contains(text);
			}
			if (all) {
				return true;
			}
			app.settle();
		}
		// On timeout this throws with the last screen instead of returning false. The surrounding
		// assertTrue calls therefore only ever receive true.
		throw new AssertionError(screen);
	}
}
