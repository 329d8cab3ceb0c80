/*
 * Intercepts touches on the text: a press on a URLSpan selects the span's text, and the release
 * clears that selection and passes the span's URL to the listener, so the link is never opened
 * here. Other actions, such as moves, and touches away from a URLSpan go to the platform link
 * handling.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A link movement method that hands a tapped link's URL to a listener instead of opening it.
 * Other clickable spans behave as usual.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

	public interface TextViewLinkListener {
		void linkClicked(String url);
	}

	private final TextViewLinkListener listener;

	public LinkMovementMethod(TextViewLinkListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			// Converts the touch into the layout's coordinates by removing the padding and adding
			// the scroll offset.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int line = layout == null ? -1 : layout.getLineForVertical(y);
			// getOffsetForHorizontal snaps to the nearest character, so without this bound a tap
			// in the empty space past a line's end could hit a link.
			if (line >= 0 && x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
				int offset = layout.getOffsetForHorizontal(line, x);
				ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
				// Only the first span found at the offset is considered.
				if (links.length > 0 && links[0] instanceof URLSpan) {
					if (action == MotionEvent.ACTION_UP) {
						Selection.removeSelection(buffer);
						listener.linkClicked(((URLSpan) links[0]).getURL());
					} else {
						Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
					}
					return true;
				}
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
