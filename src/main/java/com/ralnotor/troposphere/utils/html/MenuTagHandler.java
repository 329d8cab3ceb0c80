package com.ralnotor.troposphere.utils.html;

import android.text.Editable;
import android.text.Spannable;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import com.ralnotor.troposphere.utils.Utils;

import org.xml.sax.XMLReader;

import java.util.ArrayList;

/**
 * Renders ul/li lists as bulleted paragraphs. Items of a top-level list are indented by
 * listIndentation dp, items of a nested list by sublistIndentation dp, and each deeper level by
 * the difference once more. Text of an item that follows its nested list keeps the item's
 * indentation, without a new bullet.
 */
public class MenuTagHandler implements Html.TagHandler {
	private static final int BULLET_GAP_DP = 6;

	private final int listIndentation;
	private final int sublistIndentation;
	/** One entry per open ul: the open li of that list, or null. */
	private final ArrayList<Item> lists = new ArrayList<Item>();

	private static class Item {
		final int depth;
		int start;
		boolean bulleted;

		Item(int depth, int start) {
			this.depth = depth;
			this.start = start;
		}
	}

	public MenuTagHandler(int listIndentation, int sublistIndentation) {
		this.listIndentation = listIndentation;
		this.sublistIndentation = sublistIndentation;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("ul")) {
			if (opening) {
				// The innermost list's open li, if any, becomes the parent of the new list.
				Item parent = lists.isEmpty() ? null : lists.get(lists.size() - 1);
				if (parent != null) {
					// Opening a nested list ends the parent item's current segment, so the text
					// before it gets its bullet and margin here.
					closeSegment(parent, output);
				}
				newLine(output);
				// null marks a list with no li open yet.
				lists.add(null);
			} else if (!lists.isEmpty()) {
				// A closing ul with no open list is ignored.
				Item open = lists.remove(lists.size() - 1);
				if (open != null) {
					closeSegment(open, output);
				}
				newLine(output);
				Item parent = lists.isEmpty() ? null : lists.get(lists.size() - 1);
				if (parent != null) {
					// Parent text after the nested list starts a new segment. Its bulleted flag is
					// already set, so that text gets margin only and no second bullet.
					parent.start = output.length();
				}
			}
		} else if (tag.equalsIgnoreCase("li") && !lists.isEmpty()) {
			int last = lists.size() - 1;
			Item open = lists.get(last);
			if (open != null) {
				closeSegment(open, output);
			}
			if (opening) {
				newLine(output);
				// depth is the number of open lists, so items of a top-level list have depth 1.
				lists.set(last, new Item(lists.size(), output.length()));
			} else {
				newLine(output);
				lists.set(last, null);
			}
		}
	}

	private static void newLine(Editable output) {
		int len = output.length();
		// Adds no newline at the start of the output or after one, so adjacent tags do not stack
		// blank lines.
		if (len > 0 && output.charAt(len - 1) != '\n') {
			output.append('\n');
		}
	}

	/** Styles the item text written since the segment began. */
	private void closeSegment(Item item, Editable output) {
		int end = output.length();
		// A segment with no text gets no spans and does not use up the item's bullet.
		if (end > item.start) {
			// With listIndentation 10 and sublistIndentation 25, depth 1 gives 10, depth 2 gives
			// 25 and depth 3 gives 40 dp.
			int indent = Utils.dp2px(listIndentation + (item.depth - 1) * (sublistIndentation - listIndentation));
			BulletSpan bullet = new BulletSpan(Utils.dp2px(BULLET_GAP_DP));
			if (item.bulleted) {
				// Later segments have no bullet, so they add the bullet's own margin to line up
				// with the text of the first segment.
				indent += bullet.getLeadingMargin(true);
			}
			output.setSpan(new LeadingMarginSpan.Standard(indent), item.start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (!item.bulleted) {
				output.setSpan(bullet, item.start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				item.bulleted = true;
			}
		}
		// The segment start moves forward even when nothing was styled.
		item.start = end;
	}
}
