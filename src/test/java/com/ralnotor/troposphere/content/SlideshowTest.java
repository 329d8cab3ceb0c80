/*
 * Opens the slideshow modal on its second slide through a URL fragment, swipes back to the first,
 * and closes it with done.
 */
package com.ralnotor.troposphere.content;


import com.ralnotor.troposphere.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
	@Rule
	public Start app = new Start();

	@Test
	public void fragmentOpensImageSwipeGoesBackDoneCloses() throws Exception {
		app.boot();
		// The fragment #2 picks the slide, which shows as 2 of 2.
		app.step("url:http://live.config.example/app/4.2/content/modal/slideshow.json#2");
		String s = app.screen("#2");
		assertTrue(s, s.contains("SlideshowController") && s.contains("text: 2 of 2") && s.contains("text: Green slide"));
		// Swiping right moves back one slide, to 1 of 2 with its caption and image text.
		app.step("swipe:slideshow:right");
		s = app.screen("swiped");
		assertTrue(s, s.contains("text: 1 of 2") && s.contains("text: Blue slide") && s.contains("text: The first image"));
		app.step("click:done");
		s = app.screen("done");
		assertFalse(s, s.contains("SlideshowController"));
	}
}
