/*
 * Lays out one or two child views side by side within a width capped at 600dp, centring the
 * content by splitting any extra width into equal side padding. With one child, the padding goes
 * on that child and it fills the view. With two, the first gets a percentage of the content width
 * and the second the rest, each widened by the side padding. A per-orientation padding set through
 * the setters replaces the computed padding when it is zero or more.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;

public class DrugItemView extends ViewGroup
{
  private final static int MAX_WIDTH = Utils.dp2px(600);
  /**
   * -1 means unset; a value of zero or more replaces the centring padding in that orientation, and
   * the content width becomes the full width minus this padding on both sides.
   */
  private int contentPaddingLandscape = -1;
  private int contentPaddingPortrait = -1;

  /**
   * Percentage of the content width given to the first of two children.
   */
  private int leftPaneWidth = 33;

  public DrugItemView(Context context)
  {
    super(context);
  }

  public DrugItemView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setLeftPaneWidth(int leftPaneWidth)
  {
    this.leftPaneWidth = leftPaneWidth;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int childCount = getChildCount();
    // Only one- and two-pane layouts are handled; any other child count throws on measure.
    if (childCount < 1 || childCount > 2)
    {
      throw new IllegalStateException("Incorrect child count (should be 1 or 2).");
    }

    int width = MeasureSpec.getSize(widthMeasureSpec);
    int padding = 0;

    if (width > MAX_WIDTH)
    {
      // Half the excess goes on each side, e.g. width 1000px with MAX_WIDTH 600px gives 200px per
      // side.
      padding = (width - MAX_WIDTH) >> 1;
    }

    int layoutWidth = width > MAX_WIDTH ? MAX_WIDTH : width;

    int orientation = TroposphereActivity.getActivity().getResources().getConfiguration().orientation;
    // The orientation is read from the activity's configuration on every measure, so rotating
    // changes which override applies; an override is used even when the width is below MAX_WIDTH.
    if (contentPaddingLandscape >= 0 && orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      padding = contentPaddingLandscape;
      layoutWidth = width - (padding << 1);
    }
    else if (contentPaddingPortrait >= 0 && orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      padding = contentPaddingPortrait;
      layoutWidth = width - (padding << 1);
    }

    if (childCount == 1)
    {
      View child = getChildAt(0);
      child.setPadding(padding, child.getPaddingTop(), padding, child.getPaddingBottom());

      child.measure(widthMeasureSpec, heightMeasureSpec);
      setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
    }
    else
    {
      // Multiplying before dividing keeps integer precision: with layoutWidth 600 and 33 percent,
      // left is 198 and right 402, then 398 and 602 after adding 200 padding, summing back to
      // 1000.
      int leftWidth = leftPaneWidth * layoutWidth / 100;
      int rightWidth = layoutWidth - leftWidth;

      leftWidth += padding;
      rightWidth += padding;

      View child1 = getChildAt(0);
      LayoutParams params = child1.getLayoutParams();

      // Layout params and inner padding are only touched when the width differs, so
      // setLayoutParams, which requests a new layout, is not called on every measure.
      if (params.width != leftWidth)
      {
        params.width = leftWidth;
        child1.setLayoutParams(params);
        child1.setPadding(padding, child1.getPaddingTop(), 0, child1.getPaddingBottom());
      }

      View child2 = getChildAt(1);
      params = child2.getLayoutParams();

      if (params.width != rightWidth)
      {
        params.width = rightWidth + padding;
        child2.setLayoutParams(params);
        child2.setPadding(0, child2.getPaddingTop(), padding, child2.getPaddingBottom());
      }

      // Both children are measured at exact widths from the values computed above, whatever their
      // layout params hold, and the view's height is the taller child.
      child1.measure(MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
      child2.measure(MeasureSpec.makeMeasureSpec(rightWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                           Math.max(child1.getMeasuredHeight(), child2.getMeasuredHeight()));
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    int width = r - l;
    int height = b - t;

    View childLeft = getChildAt(0);

    // With two children, the second starts where the first's measured width ends and stretches to
    // the right edge, and both take the full height.
    if (getChildCount() == 1)
    {
      childLeft.layout(0, 0, width, height);
    }
    else
    {
      childLeft.layout(0, 0, childLeft.getMeasuredWidth(), height);

      View childRight = getChildAt(1);
      childRight.layout(childLeft.getMeasuredWidth(), 0, width, height);
    }
  }

  public void setContentPaddingLandscape(int contentPaddingLandscape)
  {
    this.contentPaddingLandscape = contentPaddingLandscape;
  }

  public void setContentPaddingPortrait(int contentPaddingPortrait)
  {
    this.contentPaddingPortrait = contentPaddingPortrait;
  }
}
