/*
 * Browses MyCME find pages: the specialty list with course counts, one specialty's courses, then a
 * typed search submitted with Enter. The find page is opened first so the two back steps return to
 * it before the search text is typed.
 */
package com.ralnotor.troposphere.mycme;


import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** MyCME find: the category list with counts, a category's courses, and a search answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyCmeFindTest {
	private static final String MYCME = "http://live.config.example/app/4.2/mycme/";

	@Rule
	public Start app = new Start();

	@Test
	public void browsesByCategoryAndSearches() throws Exception {
		app.boot();
		app.step("url:" + MYCME + "find.json");
		app.step("link:" + MYCME + "browse.json#Specialties");
		String specialties = app.screen("specialties");
		// The counts use singular and plural forms. A specialty with zero courses shows as plain
		// text, not a link.
		assertTrue(specialties, specialties.contains("MyCmeFindController") && specialties.contains("Oncology</a> (1 Course)")
				&& specialties.contains("Neurology (0 Courses)"));

		// Specialty 2 is expected to list only its own course and not courses from other
		// specialties.
		app.step("link:" + MYCME + "browse.json#Specialty/2");
		String oncology = app.screen("oncology");
		assertTrue(oncology, oncology.contains("Chemotherapy Basics") && !oncology.contains("Managing Hypertension"));

		// Two back steps undo the specialty and list screens.
		app.step("back");
		app.step("back");
		// The text step fills the field named search, and the ENTER key step submits it.
		app.step("text:search=blood pressure");
		app.step("key:ENTER");
		String found = app.screen("search");
		assertTrue(found, found.contains("1 found") && found.contains("Managing Hypertension</a>"));
	}
}
