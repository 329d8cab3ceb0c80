/*
 * Opens the personalised leads page with no topics chosen, then selects cardiology and reloads. It
 * checks that only cardiology articles remain, that a banner ad is placed in the list, that
 * pull-to-refresh ends with the content kept, and that tapping an article opens its page.
 */
package com.ralnotor.troposphere.content;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.ralnotor.troposphere.ads.BannerAdTest;
import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArticleLeadsTest {
	private static final String BASE = "http://live.config.example/app/4.2/content/";

	@Rule
	public Start app = new Start();

	@Test
	public void personalizedLeadsRefreshAndTap() throws Exception {
		app.boot();
		app.step("url:" + BASE + "leads/news.json");
		String s = app.screen("no topics");
		// Settles up to 10 times while the dump still shows html: null, meaning the page has not
		// rendered yet.
		for (int i = 0; i < 10 && s.contains("html: null"); i++) {
			app.settle();
			s = app.screen("no topics");
		}
		assertTrue(s, s.contains("ArticleLeadsController") && s.contains("Choose your topics"));

		JSONArray topics = new JSONArray();
		topics.add("cardiology");
		JSONObject section = new JSONObject();
		section.put("selection_list", topics);
		// The selection is stored in Environment under topic_groups.selection_list and is also
		// carried by the reload notification as selected_topics.
		Environment.getInstance().put("topic_groups", section);
		NotificationCenter.postNotification("article_leads.reload", "selected_topics", topics);
		app.settle();
		s = app.screen("cardiology");
		assertTrue(s, s.contains("New heart failure guideline") && !s.contains("Choose your topics"));
		// The migraine article belongs to another topic and must be filtered out.
		assertFalse(s, s.contains("Migraine drugs compared"));
		ListView articles = (ListView) app.find("articles");
		// Scrolling to position 2 lays out the ad row for BannerAdTest.banner; the list is then
		// put back at the top before the refresh.
		articles.setSelection(2);
		assertTrue(app.screen("ad slot"), BannerAdTest.banner(app, articles) != null);
		articles.setSelection(0);

		app.step("swipe:swipe_refresh_layout:down");
		s = app.screen("refreshed");
		assertFalse(((SwipeRefreshLayout) app.find("swipe_refresh_layout")).isRefreshing());
		assertTrue(s, s.contains("New heart failure guideline"));

		app.step("tap:New heart failure guideline");
		s = app.screen("tap");
		assertTrue(s, s.contains("url: " + BASE + "page.html") && s.contains("<h1>Page</h1>"));
	}
}
