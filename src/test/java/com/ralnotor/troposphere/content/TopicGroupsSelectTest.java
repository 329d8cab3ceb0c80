/*
 * Opens the topics modal from the news leads page, selects cardiology and applies it, then reopens
 * the modal to check that the selection was kept.
 */
package com.ralnotor.troposphere.content;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TopicGroupsSelectTest {
	private static final String TOPICS = "http://live.config.example/app/4.2/content/modal/topics.json";

	@Rule
	public Start app = new Start();

	@Test
	public void appliedTopicGroupsAreKeptAndShownWhenTheModalOpensAgain() throws Exception {
		app.boot();
		String screen = app.screen("boot");
		// Boot alone must not open the topics modal.
		assertTrue(screen, !screen.contains("TopicGroupsSelectController"));
		app.step("link:http://live.config.example/app/4.2/content/leads/news.json");
		app.step("link:" + TOPICS);
		screen = app.screen("topics");
		// Selected: followed directly by </p> means nothing is chosen yet.
		assertTrue(screen, screen.contains("TopicGroupsSelectController") && screen.contains("Cardiology") && screen.contains("Selected: </p>"));
		app.step("link:" + TOPICS + "#TopicGroupSelect?topic_id=cardiology");
		app.step("link:" + TOPICS + "#Apply");
		screen = app.screenWith("Change topics");
		// After Apply the modal closes, and the page shows a Change topics link back to the modal.
		assertTrue(screen, !screen.contains("TopicGroupsSelectController") && screen.contains(TOPICS + "\">Change topics</a>"));
		app.step("link:" + TOPICS);
		screen = app.screen("again");
		assertTrue(screen, screen.contains("Selected: cardiology </p>"));
	}
}
