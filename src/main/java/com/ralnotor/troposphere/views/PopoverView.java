/*
 * A full-size overlay that shows an HtmlView in a box whose arrow points at a source rectangle,
 * and it hides when it receives a click. setParameters sizes the box, pushes the content below the
 * rectangle and places the arrow. show and hide fade the whole view on tablets; on phones they
 * fade the background while the content slides. The running animation is held in a field, so calls
 * made meanwhile are ignored until onAnimationEnd clears it and, after a hide, sets GONE.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.controllers.MyCmeCourseController;
import com.ralnotor.troposphere.utils.Utils;

public class PopoverView extends RelativeLayout implements Animation.AnimationListener
{

  private View backgroundView;
  private HtmlView htmlView;
  private View popowerArrow;
  private LinearLayout htmlBackground;
  private int arrowWidth;
  private Animation animation;
  private boolean hideOnAnimationEnd;
  private LinearLayout verticalParent;

  public PopoverView(Context context)
  {
    super(context);
    init();
  }

  public PopoverView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public PopoverView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    htmlView = (HtmlView) findViewById(R.id.popover_html);
    htmlBackground = (LinearLayout) findViewById(R.id.popower_html_parent);
    popowerArrow = findViewById(R.id.popower_arrow);
    // Children are looked up after inflation, and the arrow width is taken from its layout params,
    // in pixels.
    arrowWidth = popowerArrow.getLayoutParams().width;
    backgroundView = findViewById(R.id.background);
    verticalParent = (LinearLayout) findViewById(R.id.vertical_parent);
  }

  private void init()
  {
    OnClickListener ocl = new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        hide();
      }
    };
    setOnClickListener(ocl);
  }

  public HtmlView getHtmlView()
  {
    return htmlView;
  }

  /**
   * width and height are in dp and converted to pixels before use.
   */
  public void setParameters(int width, int height, MyCmeCourseController.SourceRect rect)
  {
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) htmlBackground.getLayoutParams();
    int w = Utils.dp2px(width);
    params.width = w;
    params.height = Utils.dp2px(height);
    htmlBackground.setLayoutParams(params);
    // Example: arrow 20, box 300, rect x 100 and width 50 give 320 > 150, so the box aligns to
    // START; otherwise it aligns to END.
    int gravity = arrowWidth + w > rect.x + rect.width ? Gravity.START : Gravity.END;
    verticalParent.setGravity(gravity);
    // The top padding places the content just below the rectangle's bottom edge, at y plus height.
    setPadding(getPaddingLeft(), rect.y + rect.height, getPaddingRight(), getPaddingBottom());

    // center the arrow under the source rectangle
    LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) popowerArrow
        .getLayoutParams();
    // A shift by one halves the value, so for rect x 100, width 50 and arrow 20 the margin is 100
    // + 15 = 115, which centres the arrow.
    arrowParams.leftMargin = rect.x + ((rect.width - arrowWidth) >> 1);
    popowerArrow.setLayoutParams(arrowParams);
  }

  synchronized public void hide()
  {
    // Acts only when visible and idle; the flag is set first so the end callback knows to hide.
    if (animation == null && getVisibility() == View.VISIBLE)
    {
      hideOnAnimationEnd = true;
      if (Utils.isTablet())
      {
        animation = LayoutAnimator.getFadeAnimation(1.0f, 0.0f);
        animation.setAnimationListener(this);
        startAnimation(animation);
      }
      else
      {
        animation = LayoutAnimator.getFadeAnimation(1.0f, 0.0f);
        Animation animation2 = LayoutAnimator.getTranslateAnimation(0, 0, 0, -1);
        verticalParent.startAnimation(animation2);
        // Only the fade carries the listener, so its end, not the slide's, triggers
        // onAnimationEnd.
        animation.setAnimationListener(this);
        backgroundView.startAnimation(animation);
      }
    }
  }

  synchronized public void show()
  {
    if (animation == null)
    {
      // The view becomes visible before the fade-in starts, and the flag is cleared so the end
      // callback leaves it shown.
      setVisibility(View.VISIBLE);
      hideOnAnimationEnd = false;
      if (Utils.isTablet())
      {
        animation = LayoutAnimator.getFadeAnimation(0, 1);
        animation.setAnimationListener(this);
        startAnimation(animation);
      }
      else
      {
        animation = LayoutAnimator.getFadeAnimation(0.0f, 1.0f);
        animation.setAnimationListener(this);
        backgroundView.startAnimation(animation);
        Animation animation2 = LayoutAnimator.getTranslateAnimation(0, 0, -1, 0);
        verticalParent.startAnimation(animation2);
      }
    }
  }

  @Override
  synchronized public void onAnimationEnd(Animation animation)
  {
    // Clearing the field lets the next show or hide run.
    this.animation = null;
    if (hideOnAnimationEnd)
      setVisibility(View.GONE);
  }

  @Override
  public void onAnimationRepeat(Animation animation)
  {
  }

  @Override
  public void onAnimationStart(Animation animation)
  {
  }

  public boolean isShowing()
  {
    // Still true while a hide animation runs, until its end sets GONE.
    return getVisibility() == View.VISIBLE;
  }
}
