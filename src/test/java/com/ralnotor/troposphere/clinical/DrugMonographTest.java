/*
 * Opens the drug monograph page and waits for the drug name. The dosing detail must stay hidden
 * until the expand control is clicked, and the See interactions link must lead to the interactions
 * index.
 */
package com.ralnotor.troposphere.clinical;


import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrugMonographTest {
	private static final String BASE = "http://live.config.example/app/4.2/clinical/";

	@Rule
	public Start app = new Start();

	@Test
	public void monographExpandsAndItsDescriptionLinkJumps() throws Exception {
		app.boot();
		app.step("link:" + BASE + "drug.json");
		String screen = screenWith("drug", "text: Aspirin");
		// 75 mg is absent before the click, so the monograph starts collapsed.
		assertTrue(screen, screen.contains("DrugMonographController") && screen.contains("text: Aspirin") && !screen.contains("75 mg"));
		app.step("click:expand");
		screen = app.screen("expanded");
		assertTrue(screen, screen.contains("text: 75 mg once daily") && screen.contains("text: Acme Pharma") && screen.contains("text: Website"));
		app.step("tap:See interactions");
		screen = app.screen("link");
		assertTrue(screen, screen.contains("url: " + BASE + "inx/index.json"));
	}

	/**
	 * Settles up to 20 times until a view shows the text, then returns the named screen dump,
	 * which is returned even if the text never appears. substring(6) drops the 6-character "text:
	 * " prefix of the dump form, so the view search gets the bare text.
	 */
	private String screenWith(String title, String text) throws Exception {
		for (int i = 0; i < 20 && Start.withText(app.activity.getWindow().getDecorView(), text.substring(6)) == null; i++) {
			app.settle();
		}
		return app.screen(title);
	}
}
