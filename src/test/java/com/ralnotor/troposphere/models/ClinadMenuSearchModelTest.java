/*
 * Builds the menu search model's structure by hand from headers, hit lists and a show-more item,
 * then checks the flat row list after rebuild(). It checks the count, order, row kinds and
 * resolved URLs, again after the show-more list grows, and after that item is removed.
 */
package com.ralnotor.troposphere.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchHeaderItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchResultItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClinadMenuSearchModelTest {
	private static final String BASE = "http://h/app/modal/menu.json";
	/**
	 * Shared by every item built here; the header and show-more heights are set at the start of
	 * the test.
	 */
	private final HashMap<String, Object> settings = new HashMap<String, Object>();

	@Test
	public void sectionsFlattenToHeaderHitsAndShowMoreUntilEveryHitIsShown() {
		settings.put("headerHeight", 30);
		settings.put("showMoreHeight", 40);
		ClinadMenuSearchModel model = ClinadMenuSearchModel.getInstance();
		// The model comes from getInstance, so clear() drops any structure left from earlier use
		// before the test builds its own.
		model.clear();
		ArrayList<ClinadMenuSearchItem> hits = new ArrayList<ClinadMenuSearchItem>();
		hits.add(hit("../a.html", "A"));
		hits.add(hit("../b.html", "B"));
		// Built around the same hits list that is added below, so growing its item list adds a row
		// to the diseases section.
		ClinadMenuSearchShowMoreItem more = new ClinadMenuSearchShowMoreItem(null, settings, "More", hits, "diseases");
		model.addItemToStruct(new ClinadMenuSearchHeaderItem(null, settings, null, "diseases", true));
		model.addItemToStruct(hits);
		model.addItemToStruct(more);
		model.addItemToStruct(new ClinadMenuSearchHeaderItem(null, settings, null, "pages", true));
		ArrayList<ClinadMenuSearchItem> pages = new ArrayList<ClinadMenuSearchItem>();
		pages.add(hit("http://h/p.html", "P"));
		model.addItemToStruct(pages);
		model.rebuild();

		// The rows are: 0 the diseases header, 1 A, 2 B, 3 show more, 4 the pages header, 5 P.
		assertEquals(6, model.getCount());
		assertEquals("http://h/app/a.html", ((ClinadMenuSearchItem) model.getItem(1)).getUrl());
		assertTrue(((ClinadMenuSearchItem) model.getItem(2)).isItemView());
		assertTrue(((ClinadMenuSearchItem) model.getItem(3)).isMoreView());
		assertFalse(((ClinadMenuSearchItem) model.getItem(0)).isItemView() || ((ClinadMenuSearchItem) model.getItem(0)).isMoreView());
		assertEquals("http://h/p.html", ((ClinadMenuSearchItem) model.getItem(5)).getUrl());

		// more hits join their own section, before its "show more" and the next section
		more.getItemList().add(hit("../c.html", "C"));
		model.rebuild();
		assertEquals("http://h/app/c.html", ((ClinadMenuSearchItem) model.getItem(3)).getUrl());
		assertTrue(((ClinadMenuSearchItem) model.getItem(4)).isMoreView());
		// With show more removed, the rows are the header, A, B, C, the pages header and P, so the
		// count is six again with P at 5.
		model.removeItemFromStruct(more);
		model.rebuild();
		assertEquals(6, model.getCount());
		assertEquals("http://h/p.html", ((ClinadMenuSearchItem) model.getItem(5)).getUrl());
	}

	private ClinadMenuSearchItem hit(String id, String title) {
		JSONObject fields = new JSONObject();
		fields.put("title", title);
		JSONObject hit = new JSONObject();
		hit.put("_id", id);
		hit.put("fields", fields);
		return new ClinadMenuSearchResultItem(null, settings, hit, BASE, null);
	}
}
