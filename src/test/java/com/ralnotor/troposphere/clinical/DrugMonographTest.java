package com.ralnotor.troposphere.clinical;

import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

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
		assertTrue(screen, screen.contains("DrugMonographController") && screen.contains("text: Aspirin") && !screen.contains("75 mg"));
		app.step("click:expand");
		screen = app.screen("expanded");
		assertTrue(screen, screen.contains("text: 75 mg once daily") && screen.contains("text: Acme Pharma") && screen.contains("text: Website"));
		TextView link = Start.withText(app.activity.getWindow().getDecorView(), "See interactions");
		tapLink(link);
		app.settle();
		screen = app.screen("link");
		assertTrue(screen, screen.contains("url: " + BASE + "inx/index.json"));
	}

	private String screenWith(String title, String text) throws Exception {
		for (int i = 0; i < 20 && Start.withText(app.activity.getWindow().getDecorView(), text.substring(6)) == null; i++) {
			app.settle();
		}
		return app.screen(title);
	}

	private static void tapLink(TextView view) {
		Spanned text = (Spanned) view.getText();
		URLSpan span = text.getSpans(0, text.length(), URLSpan.class)[0];
		int offset = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2;
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
