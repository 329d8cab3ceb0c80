/*
 * Runs a poll modal twice, with results that carry over between runs. The first run answers three
 * questions through #SaveAnswer links on the poll template and submits. The second run answers
 * only question 1, differently. The percentages after each submission are checked, and finally the
 * modal opened with #ShowResults shows the results without a submit link.
 */
package com.ralnotor.troposphere.clinical;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClinadPollTest {
	private static final String POLL = "http://live.config.example/app/4.2/clinical/poll/modal/7.json";
	private static final String TEMPLATE = "http://live.config.example/app/4.2/clinical/poll/poll.html";

	@Rule
	public Start app = new Start();

	@Test
	public void answersAreSubmittedAndResultsCountEverySubmission() throws Exception {
		app.boot();
		app.step("url:" + POLL);
		// Waiting for #SubmitPoll to appear means the form is up before any answer is sent.
		String screen = app.screenWith("#SubmitPoll");
		assertTrue(screen, screen.contains("ClinadPollController") && screen.contains("Which test do you order first?"));
		app.step("link:" + TEMPLATE + "#SaveAnswer?question_id=1&answer_id=12");
		// A multi-answer question takes a comma-separated answer_ids list. The next line's
		// free-text question takes URL-encoded text, here "Insect bites".
		app.step("link:" + TEMPLATE + "#SaveAnswer?question_id=2&answer_ids=21, 23");
		app.step("link:" + TEMPLATE + "#SaveAnswer?question_id=3&answer_text=Insect%20bites");
		app.step("link:" + TEMPLATE + "#SubmitPoll");
		// After one submission, each chosen option has 1 vote (100%) and each other option 0% (0).
		screen = app.screenWith("Blood culture: 100% (1)");
		assertTrue(screen, screen.contains("Malaria smear: 0% (0)") && screen.contains("Africa: 100% (1)")
				&& screen.contains("Asia: 0% (0)") && screen.contains("Your answer: Insect bites") && !screen.contains("#SubmitPoll"));
		app.step("link:" + POLL + "#Done");
		assertTrue(app.screen("closed"), !app.screen("closed").contains("ClinadPollController"));

		app.step("url:" + POLL);
		app.screenWith("#SubmitPoll");
		app.step("link:" + TEMPLATE + "#SaveAnswer?question_id=1&answer_id=11");
		app.step("link:" + TEMPLATE + "#SubmitPoll");
		// The second run picks the other answer to question 1, so the two options split 1 and 1,
		// 50% each. Africa stays at 100% (1) since only question 1 was answered.
		screen = app.screenWith("Malaria smear: 50% (1)");
		assertTrue(screen, screen.contains("Blood culture: 50% (1)") && screen.contains("Africa: 100% (1)"));
		app.step("link:" + POLL + "#Done");

		// #ShowResults opens the modal straight on its results. These keep the counts from both
		// submissions and show no submit link.
		app.step("url:" + POLL + "#ShowResults");
		screen = app.screenWith("Malaria smear: 50% (1)");
		assertTrue(screen, screen.contains("ClinadPollController") && screen.contains("Blood culture: 50% (1)") && !screen.contains("#SubmitPoll"));
	}
}
