/*
 * Measures and lays out an extra header view that is never added as a child of the list, then
 * paints it over the rows in dispatchDraw. configureHeaderView asks the adapter for the state at
 * the first visible position and fills the header title. It then sets the header's top to 0 when
 * visible, to a negative value while the next section pushes it up, or hides it when gone.
 * onLayout runs it after each layout, and nothing happens until setPinnedHeaderView has been
 * called and the adapter implements PinnedHeaderAdapter.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * List that draws a section header over its top while scrolling. The adapter tells for the first
 * visible row whether the header is hidden, shown, or pushed up by the next section's header.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		enum PinnedHeaderState {
			PINNED_HEADER_GONE,
			PINNED_HEADER_VISIBLE,
			PINNED_HEADER_PUSHED_UP
		}

		PinnedHeaderState getPinnedHeaderState(int position);

		/**
		 * Puts the title of the section of position into header; true when the header must be
		 * measured again.
		 */
		boolean configurePinnedHeader(TextView header, int position);
	}

	private View headerView;
	private TextView headerTitle;
	/**
	 * Set by configureHeaderView and read by dispatchDraw to decide whether to paint the header.
	 */
	private boolean headerVisible;
	/**
	 * Header size cached by measureHeader and reused for every layout of the header.
	 */
	private int headerWidth;
	private int headerHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View header, int titleTextViewId) {
		headerView = header;
		headerTitle = (TextView) header.findViewById(titleTextViewId);
		setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureHeader(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	private void measureHeader(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
		headerWidth = headerView.getMeasuredWidth();
		headerHeight = headerView.getMeasuredHeight();
	}

	public void configureHeaderView(int firstVisibleItem) {
		ListAdapter adapter = getAdapter();
		if (headerView == null || !(adapter instanceof PinnedHeaderAdapter)) {
			return;
		}
		PinnedHeaderAdapter pinnedAdapter = (PinnedHeaderAdapter) adapter;
		int top = 0;
		switch (pinnedAdapter.getPinnedHeaderState(firstVisibleItem)) {
		case PINNED_HEADER_GONE:
			if (headerVisible) {
				headerVisible = false;
				invalidate();
			}
			return;
		case PINNED_HEADER_PUSHED_UP:
			View first = getChildAt(0);
			// Slides the header up by the amount the first row's bottom has passed into it: with a
			// 40 px header and the first row ending at 25 px, top becomes -15.
			if (first != null && first.getBottom() < headerHeight) {
				top = first.getBottom() - headerHeight;
			}
			break;
		case PINNED_HEADER_VISIBLE:
			break;
		}
		if (pinnedAdapter.configurePinnedHeader(headerTitle, firstVisibleItem)) {
			// A new title may change the header's size, so the header is measured again against
			// the list's exact width, with at most the list's height, before it is laid out.
			measureHeader(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			headerView.layout(0, top, headerWidth, top + headerHeight);
		} else if (headerView.getTop() != top) {
			headerView.layout(0, top, headerWidth, top + headerHeight);
		}
		headerVisible = true;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			canvas.save();
			// The header is drawn by hand after the rows, so the canvas is moved to the header's
			// position to paint it over them.
			canvas.translate(headerView.getLeft(), headerView.getTop());
			headerView.draw(canvas);
			canvas.restore();
		}
	}
}
