/*
 * Sizes and centers its first child as a percentage of its own width and of the tallest height
 * seen for that width, and treats a smaller height as the soft keyboard showing. Until both
 * percentages are above zero it lays out as a plain RelativeLayout. While the keyboard is shown,
 * the child is shortened to leave a 5% top gap and moved up to stay inside the layout. Touches
 * that reach the layout are consumed while blockTouch is true, its default.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralnotor.troposphere.TroposphereActivity;

public class ModalLayout extends RelativeLayout implements View.OnTouchListener
{
	private int percentageWidth;
	private int percentageHeight;
	/**
	 * Tallest height seen for each width, kept apart so each orientation has its own value.
	 */
	private SparseArray<Integer> maxHeight = new SparseArray<Integer>(2);
	private float TOP_PADDING = 0.05f; // 5%
	private boolean hasKeyboard;
	/**
	 * Reused on every measure so no Rect is allocated per pass.
	 */
	private Rect r = new Rect();
	private boolean blockTouch = true;
	
	public ModalLayout (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
    }

	public ModalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	public ModalLayout(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (percentageWidth <= 0 || percentageHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
	
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		View view = TroposphereActivity.getActivity().getWindow().getDecorView();
	    view.getWindowVisibleDisplayFrame(r);
	    // Example: width 1080, 80% and 60%, maxH 1800 gives a 864 by 1080 child; at height 1000
	    // the keyboard is assumed, padding is 50, and 50 + 1080 > 1000 shortens the child to 950.
	    int currentMax = Math.max(r.height(), Math.max(getHeight(), height));

		// remember the largest height seen for each width
		Integer maxH = maxHeight.get(width);
		if (maxH == null || currentMax > maxH) {
			maxH = currentMax;
			maxHeight.put(width, currentMax);
		}
		
		// a height below the remembered maximum means the keyboard is shown
		hasKeyboard = (height < maxHeight.get(width));
		
		int childWidth = (int) (percentageWidth * width / 100.0f);
		int childHeight = (int) (maxH * percentageHeight / 100.0f);
		
		if (hasKeyboard) {
			int padding = (int) ((float)height * TOP_PADDING);
			if (padding + childHeight > height)
				childHeight = height - padding;
		}
		
		View child = getChildAt(0);
		child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (percentageWidth <= 0 || percentageHeight <= 0) {
			super.onLayout(changed, l, t, r, b);
			return;
		}

		View child = getChildAt(0);

		int layoutWidth = r - l;
		int layoutHeight = b - t;
		
		// Relies on onMeasure having stored a height for this width.
		Integer maxH = maxHeight.get(layoutWidth);
		
		int width = (int) (percentageWidth * layoutWidth / 100.0f);
		int height = (int) (maxH * percentageHeight / 100.0f);

		// center view
		int left = (layoutWidth - width) >> 1;
		// Example: layout 1080 by 1800 with the child above gives left 108, top 360; at height
		// 1000 with the keyboard, height becomes 950 and 360 + 950 > 1000 moves top to 50.
		int top = ((int)maxH - height) >> 1;
		
		if (hasKeyboard) {
			int padding = (int) ((float)layoutHeight * TOP_PADDING);
			if (padding + height > layoutHeight)
				height = layoutHeight - padding;
			
			if (top + height > layoutHeight)
				top = layoutHeight - height;
		}
		
		child.layout(left, top, left + width, top + height);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch so it does not reach views behind the layout.
		return blockTouch ;
	}
	
	public void setPercentageHeight(int percentageHeight) {
		this.percentageHeight = percentageHeight;
	}

	public void setPercentageWidth(int percentageWidth) {
		this.percentageWidth = percentageWidth;
	}

	public void setBlockTouch(boolean blockTouch) {
		this.blockTouch = blockTouch;
	}

}
