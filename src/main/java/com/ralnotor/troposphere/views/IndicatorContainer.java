/*
 * Hosts one main view and overlays a busy indicator. showIndicator blocks every touch at once and,
 * after the configured delay, adds or raises the lazily inflated indicator. hideIndicator clears
 * both flags on the UI thread, so an indicator that has not appeared yet never appears. The
 * indicator is measured and placed as a square limited by its own size and the container's.
 * Registered listeners are told when the container attaches to or detaches from a window.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Config;

import java.util.ArrayList;

public class IndicatorContainer extends RelativeLayout implements View.OnTouchListener {
  /**
   * The config value is in seconds; for example 2 becomes 2000 ms.
   */
  private static final int INDICATOR_DELAY = Config.getInt("indicator_delay") * 1000;
  private View indicator;
  private boolean blockTouch;
  /**
   * Read by the delayed runnable, so a hideIndicator call before the delay ends keeps the
   * indicator from appearing.
   */
  private boolean showIndicator;
  /**
   * Used only when the indicator is first inflated, so setSize affects it only if called before
   * then.
   */
  private int size = ViewGroup.LayoutParams.WRAP_CONTENT;
  private final ArrayList<AttachStateListener> attachStateListeners = new ArrayList<>();

  public IndicatorContainer(Context context) {
    super(context);
  }

  public IndicatorContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public IndicatorContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void showIndicator() {
    blockTouch = true;
    showIndicator = true;
    TroposphereActivity.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (showIndicator) {
          View indicator = getIndicator();
          indicator.setVisibility(View.VISIBLE);
          // setMainView removes every child, so the indicator may need to be re-added rather than
          // brought to front.
          if (indicator.getParent() == IndicatorContainer.this) {
            indicator.bringToFront();
          } else {
            addView(indicator);
          }
        }
      }
    }, INDICATOR_DELAY);
  }

  @Override
  public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
    // While blocked, every event is reported as handled and never reaches the children.
    return blockTouch || super.dispatchTouchEvent(ev);
  }

  public void hideIndicator() {
    showIndicator = false;
    // Applied at once on the main thread, otherwise posted there, since views are changed only on
    // that thread.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      blockTouch = false;
      getIndicator().setVisibility(GONE);
    } else {
      TroposphereActivity.handler.post(new Runnable() {
        @Override
        public void run() {
          blockTouch = false;
          getIndicator().setVisibility(GONE);
        }
      });
    }
  }

  private View getIndicator() {
    if (indicator == null) {
      indicator = TroposphereActivity.context.getLayoutInflater().inflate(R.layout.indicator, this, false);
      LayoutParams params = new LayoutParams(size, size);
      indicator.setLayoutParams(params);
      // Touches landing on the indicator are swallowed by onTouch.
      indicator.setOnTouchListener(this);
    }
    return indicator;
  }

  public void setMainView(View v) {
    removeAllViews();
    v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(v);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (indicator == null || indicator.getParent() != this) {
      return;
    }
    int width = indicator.getMeasuredWidth();
    int height = indicator.getMeasuredHeight();
    // Side is the smallest of the indicator's measured width and height and the container's. For
    // example, an 120x80 indicator in a 1080x1920 container gives 80.
    int size = Math.min(height, Math.min(width, Math.min(getMeasuredWidth(), getMeasuredHeight())));
    indicator.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (indicator == null || indicator.getParent() != this) {
      return;
    }
    int width = indicator.getMeasuredWidth();
    int height = indicator.getMeasuredHeight();
    int size = Math.min(height, Math.min(width, Math.min(getWidth(), getHeight())));
    // Centring offsets use the measured width and height; shifting right by 1 halves them.
    int top = (b - t - height) >> 1;
    int left = (r - l - width) >> 1;
    indicator.layout(left, top, left + size, top + size);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return true;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public void addAttachStateListener(AttachStateListener attachStateListener) {
    attachStateListeners.add(attachStateListener);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    for (IndicatorContainer.AttachStateListener attachStateListener : attachStateListeners) {
      attachStateListener.attachedToWindow();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    for (IndicatorContainer.AttachStateListener attachStateListener : attachStateListeners) {
      attachStateListener.detachedFromWindow();
    }
  }

  public interface AttachStateListener {
    void detachedFromWindow();
    void attachedToWindow();
  }
}
