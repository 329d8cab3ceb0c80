/*
 * Lays out exactly two children in a row: the second at the right edge, vertically centred, and
 * the first to its left. It animates the pair between a wide right child (260 dp) and an
 * icon-sized one (44 dp). Each animation frame writes the right child's layout width and
 * leftViewX, then requests a layout. onMeasure reads that width as an exact size, and onLayout
 * places the left child at leftViewX when it is positive. A value of -1 hands positioning back to
 * onLayout's own calculation.
 */
package com.ralnotor.troposphere.actionbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ralnotor.troposphere.utils.Utils;

@SuppressLint("NewApi")
public class ExpandCollapseLayout extends ViewGroup
{
	
	private View leftView;
	private View rightView;
	private int margin;
	/**
	 * Shared between the animations and onLayout: positive pins the left child's x, and -1 or 0
	 * means use the computed position.
	 */
	private int leftViewX;
	
	private static final String TAG = "exp_col";

	public ExpandCollapseLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ExpandCollapseLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ExpandCollapseLayout(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Children are taken by index, so the first declared child is always the left view and the
		// second the right view.
		if (getChildCount() != 2) throw new IllegalArgumentException("There should be only 2 children");
		leftView = getChildAt(0);
		rightView = getChildAt(1);
		margin = Utils.dp2px(5);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int leftWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
		int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
		leftView.measure(leftWidthMeasureSpec, heightSpec);
		// A positive layout width (set by the animations) is used exactly; MATCH_PARENT and
		// WRAP_CONTENT are negative, so both fall back to the full available width.
		if (rightView.getLayoutParams().width > 0)
		{
			int rightWidthMeasureSpec = MeasureSpec.makeMeasureSpec(rightView.getLayoutParams().width, MeasureSpec.EXACTLY);
			rightView.measure(rightWidthMeasureSpec, heightSpec);
		}
		else
		{
			int rightWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
			rightView.measure(rightWidthMeasureSpec, heightSpec);
		}
		setMeasuredDimension(widthSize, heightSize);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int rightWidth = rightView.getMeasuredWidth();
		// Keeps a margin on both sides. With width 400, margin 10 and a measured right width of
		// 520, the right view is clamped to 380 and placed at x = 10.
		rightWidth = Math.min(rightWidth, r - l - margin - margin);
		int rightHeight = rightView.getMeasuredHeight();
		int rightX = r - l - rightWidth - margin;
		int rightY = (b - t - rightHeight) >> 1;
		rightView.layout(rightX, rightY, rightX + rightWidth, rightY + rightHeight);
		int leftWidth = leftView.getMeasuredWidth();
		int leftHeight = leftView.getMeasuredHeight();
		// Whatever room is left beside the right view, the left view starts no further right than
		// margin. With width 400, right 200, left 50 and margin 10, 130 becomes 10. With right 380
		// it goes to -50, partly off the left edge.
		int leftX = getWidth() - rightWidth - leftWidth - margin - margin;
		if (leftX > margin) leftX = margin;
		int leftY = (b - t - leftHeight) >> 1;
		// a positive leftViewX overrides the computed position while animating
		if (leftViewX > 0)
		{
			leftX = leftViewX;
		}
		leftView.layout(leftX, leftY, leftX + leftWidth, leftY + leftHeight);
	}

	public void collapseToIcon(final View toolbar, final View searchBarView)
	{
		toolbar.setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
		setAlpha(1F);
		final int endWidth = Utils.dp2px(44);
		final int additionalWidth = Utils.dp2px(260) - endWidth;
		rightView.getLayoutParams().width = endWidth + additionalWidth;
		leftViewX = margin;
		// The travel distance that leaves the left view roughly centred at the end, using widths
		// measured before the animation starts.
		final int leftEndX = (getMeasuredWidth() - margin - leftView.getMeasuredWidth()) >> 1;
		Animation anime = new Animation()
		{
			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation transformation)
			{
				// At interpolatedTime 0.5 the right view is endWidth plus half of additionalWidth,
				// and the left view has moved half of leftEndX from margin.
				rightView.getLayoutParams().width = endWidth + (int)(additionalWidth * (1F - interpolatedTime));
				leftViewX = margin + (int)(leftEndX * interpolatedTime);
				requestLayout();
			}
		};
		anime.setDuration(250);
		anime.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				toolbar.setVisibility(View.VISIBLE);
				toolbar.setAlpha(1.0F);
				searchBarView.setVisibility(View.GONE);
				// Restores the computed left position once the toolbar is back and the search bar
				// is hidden.
				ExpandCollapseLayout.this.leftViewX = -1;
			}
		});
		startAnimation(anime);
	}
	
	public void expandFromIcon(View toolbar)
	{
		toolbar.setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
		leftView.setVisibility(View.VISIBLE);
		setAlpha(1F);
		final int startWidth = Utils.dp2px(44);
		final int additionalWidth = Utils.dp2px(260) - startWidth;
		rightView.getLayoutParams().width = startWidth;
		// Starts with the left view centred over a 44 dp right view, the reverse of where
		// collapseToIcon ends.
		leftViewX = (getMeasuredWidth() - leftView.getMeasuredWidth()) >> 1;
		final int leftStartX = leftViewX;
		Animation anime = new Animation()
		{
			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation transformation)
			{
				rightView.getLayoutParams().width = startWidth + (int)(additionalWidth * interpolatedTime);
				leftViewX = margin + (int)((leftStartX - margin) * (1.0F - interpolatedTime));
				requestLayout();
				// The layout requested above runs after this reset, so the final frame already
				// uses the computed left position; the toolbar stays hidden since no end listener
				// restores it.
				if (interpolatedTime == 1.0F) leftViewX = -1;
			}
		};
		anime.setDuration(250);
		startAnimation(anime);
	}

}
