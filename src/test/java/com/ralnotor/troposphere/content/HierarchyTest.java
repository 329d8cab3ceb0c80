package com.ralnotor.troposphere.content;

import android.widget.ListView;

import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HierarchyTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";

	@Rule
	public Start app = new Start();

	private void tap(int position) {
		ListView list = (ListView) app.find("left_list");
		list.performItemClick(list.getChildAt(position), position, position);
		app.settle();
	}

	@Test
	public void sectionsThenDeeperThenJump() throws Exception {
		app.boot();
		app.step("url:" + BASE + "hierarchy/topics.json");
		String s = app.screen("topics");
		assertTrue(s, s.contains("HierarchyController") && s.contains("text: Topics") && s.contains("text: CARDIOLOGY") && s.contains("text: Migraine"));
		tap(1);
		s = app.screen("deeper");
		assertTrue(s, s.contains("url: " + BASE + "hierarchy/heart.json") && s.contains("text: ACUTE") && s.contains("text: Chronic heart failure"));
		tap(1);
		s = app.screen("jump");
		assertTrue(s, s.contains("url: " + BASE + "page.html") && s.contains("<h1>Page</h1>"));
	}
}
