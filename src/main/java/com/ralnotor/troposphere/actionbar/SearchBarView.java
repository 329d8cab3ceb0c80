/*
 * Shows a search bar that switches between a collapsed pill (logo, hint text and a bordered bar)
 * and an expanded text field, and hands off to a separate toolbar when hidden. Taps on the pill
 * widen the bar to full width and then fade in the field; back and clear buttons, the hardware
 * back key and setSearchMode reverse this or cross-fade to the toolbar. A shared timestamp,
 * animationStart, acts as a 500 ms lock that makes each transition entry point return early while
 * another is running. setToolbar must be called before any path that touches the toolbar, since
 * several transitions use it directly.
 */
package com.ralnotor.troposphere.actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.controllers.ActionBarController;
import com.ralnotor.troposphere.utils.AnimUtils;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

public class SearchBarView extends FrameLayout {
    /**
     * Duration in milliseconds of the width animations on the collapsed bar; the fades use the
     * shorter constant below.
     */
    public static final int ANIMATION_DURATION = 250;
    public static final int FADE_ANIMATION_DURATION = 150;

    private OnBackButtonClickedListener mOnBackButtonClickedListener;
    private ExpandCollapseLayout mCollapsed;
    private View mExpanded;
    private View mCollapsedBar;
    private EditText mSearchView;
    private View mClearButtonView;
    private Toolbar toolbar;
    /**
     * Start time in milliseconds of the last locked transition; isAnimating reports busy for 500
     * ms after it, and -1 (or the initial 0) means no lock.
     */
    private long animationStart;
    private ActionBarController controller;
    private ImageView logoIcon;
    private ImageView searchIconView;
    private TextView collapsedHint;

    private boolean searchMode;

    public SearchBarView(Context context,
                         final ActionBarController controller) {
        super(context);

        this.controller = controller;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates with this view as parent, so the layout's views become children here and the
        // findViewById calls below search them.
        inflater.inflate(R.layout.search_bar_expanded, this);

        mExpanded = findViewById(R.id.search_box_expanded);
        mSearchView = (EditText) mExpanded.findViewById(R.id.search_view);

        View mBackButtonView = findViewById(R.id.search_back_button);

        mClearButtonView = findViewById(R.id.search_close_button);
        mClearButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field collapses the bar, but only outside search mode; with text
                // present the tap just clears it and the bar stays as is.
                if (TextUtils.isEmpty(mSearchView.getText())) {
                    if(!searchMode)
                        collapse(true);
                } else {
                    mSearchView.setText(null);
                }
            }
        });

        mBackButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In search mode back returns to the collapsed pill; otherwise it is left to the
                // listener, and nothing happens if none is set.
                if (isSearchMode()) {
                    animateExpandedToCollapsed();
                } else if (mOnBackButtonClickedListener != null) {
                    mOnBackButtonClickedListener.onBackButtonClicked();
                }
            }
        });

        mCollapsed = (ExpandCollapseLayout) findViewById(R.id.search_box_collapsed);
        logoIcon = (ImageView) findViewById(R.id.icon_collapsed);
        collapsedHint = (TextView) findViewById(R.id.text_collapsed);
        mCollapsedBar = findViewById(R.id.collapsed_bar);
        // The bar's border color comes from the controller's config entry, falling back to the
        // default string when the entry is absent.
        int color = Utils.string2color(Config.opt(controller.getAddress("search_subview.search_field_border_color"), "#ffffffff"));
        Utils.setBackground(mCollapsedBar, createBackground(color));
        mCollapsedBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateCollapsedToExpanded();
            }
        });
        searchIconView = (ImageView) findViewById(R.id.search_icon);
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Enter is reported as handled without being dispatched, so it never reaches the child
        // views such as the text field; other keys dispatch normally.
        return event.getKeyCode() == KeyEvent.KEYCODE_ENTER || super.dispatchKeyEvent(event);
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void setBg(Drawable bg) {
        Utils.setBackground(this, bg);
        Utils.setBackground(mCollapsed, bg);
    }
    public void setSearchIcon(Drawable searchIcon) {
        searchIconView.setImageDrawable(searchIcon);
    }
    public void setLogoIcon(Drawable logo){
        logoIcon.setImageDrawable(logo);
    }

    public void setOnBackButtonClickedListener(OnBackButtonClickedListener listener) {
        this.mOnBackButtonClickedListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(@NonNull KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            // The collapse is posted so it runs after this key event has finished dispatching; the
            // back key itself is not consumed here.
            post(new Runnable() {
                @Override
                public void run() {
                    collapse(true);
                }
            });
        }

        return event.getKeyCode() == KeyEvent.KEYCODE_ENTER || super.dispatchKeyEventPreIme(event);
    }

    /**
     * Alpha is set together with visibility, so showing always gives a fully opaque view and
     * hiding a fully transparent one.
     */
    public void setVisible(boolean visible){
        if (visible) {
            setAlpha(1f);
            setVisibility(VISIBLE);
        }else{
            setAlpha(0f);
            setVisibility(GONE);
        }
    }

    /**
     * Acts only on a change of value: off to on expands from the toolbar's icon, on to off
     * collapses back to it, and setting the same value collapses the bar if it is showing.
     */
    public void setSearchMode(boolean searchMode) {
        final boolean was = this.searchMode;
        this.searchMode = searchMode;
        // search mode turned off
        if (was && !searchMode) {
            setVisible(true);
            mCollapsed.setVisibility(VISIBLE);
            mExpanded.setVisibility(GONE);
            toolbar.setVisibility(View.GONE);
            mCollapsed.collapseToIcon(toolbar, this);
        }
        // search mode turned on
        else if (!was && searchMode) {
            setVisible(true);
            setVisibility(VISIBLE);
            mCollapsed.setVisibility(VISIBLE);
            mExpanded.setVisibility(GONE);
            mCollapsed.expandFromIcon(toolbar);
        }
        //some other state
        else {
            if (getVisibility() != GONE)
                collapse(true);
        }
    }

    /**
     * The clear button shows only while the field has text.
     */
    public void updateClearButtonVisibility() {
        boolean clearable = !TextUtils.isEmpty(mSearchView.getText());
        mClearButtonView.setVisibility(clearable ? View.VISIBLE : View.GONE);
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    public void expand(boolean animate, boolean focus) {
        expand(animate, focus, this, toolbar);
    }

    /**
     * expand is faded in and collapse faded out, or swapped at once without animation; if the
     * field is already showing, only focus is handled.
     */
    public void expand(boolean animate, boolean focus, View expand, View collapse) {
        if(isAnimating())
            return;

        if (getVisibility() == VISIBLE && mExpanded.getVisibility() == VISIBLE) {
            if (focus) {
                // Resets the lock and switches the window to pan mode before focusing, so the soft
                // keyboard slides the window up instead of resizing it.
                animationStart = -1;
                controller.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                mSearchView.requestFocus();
            }
        } else {
            /* Prepare to cross-fade. */
            mExpanded.setVisibility(View.VISIBLE);
            mExpanded.setAlpha(1f);
            mCollapsed.setVisibility(View.GONE);

            /* Transition the action bar. */
            if (animate) {
                AnimUtils.crossFadeViews(expand, collapse, FADE_ANIMATION_DURATION);
            } else {
                collapse.setVisibility(View.GONE);
                expand.setAlpha(1f);
            }

            expand.setVisibility(View.VISIBLE);

            if (focus) {
                animationStart = -1;
                controller.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                mSearchView.requestFocus();
            }
        }
    }

    /**
     * In search mode this shrinks back to the pill; otherwise it hands over to the toolbar, which
     * with animation holds the lock for 500 ms.
     */
    public void collapse(boolean animate) {
        if(isAnimating())
            return;
        if (searchMode) {
            mCollapsed.setVisibility(View.VISIBLE);
            mCollapsed.setAlpha(1f);
            // The field is hidden first; animateExpandedToCollapsed then shows it again and fades
            // it out.
            mExpanded.setVisibility(View.GONE);
            animateExpandedToCollapsed();
        } else {
            /* Transition the action bar. */
            if (animate) {
                animationStart = System.currentTimeMillis();
                AnimUtils.crossFadeViews(toolbar, this, FADE_ANIMATION_DURATION);
            } else {
                toolbar.setVisibility(View.VISIBLE);
                toolbar.setAlpha(1f);
                mExpanded.setVisibility(View.GONE);
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing input method service is skipped without error; flags 0 requests the keyboard with
     * no extra options.
     */
    public static void showInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static void hideInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A simple callback used to notify the listener that the back button has
     * been pressed.  In response, the listener may choose to clear or hide
     * the search field.
     */
    public static interface OnBackButtonClickedListener {
        void onBackButtonClicked();
    }

    public void setHint(CharSequence hint){
        collapsedHint.setText(hint);
        mSearchView.setHint(hint);
    }
    /**
     * Widens the bar from 260 dp to the view width minus 10 dp, then fades in the field and
     * focuses it. For example, a 1080 px wide view at density 3 gives static_part 780 and
     * missing_part 270, so halfway the bar is 915 px.
     */
    public void animateCollapsedToExpanded(){
        if(isAnimating())
            return;

        animationStart = System.currentTimeMillis();
        final int static_part = Utils.dp2px(260), missing_part = (getWidth() - static_part - Utils.dp2px(10));
        logoIcon.setVisibility(View.VISIBLE);
        logoIcon.setAlpha(1f);
        mCollapsedBar.setAlpha(1f);
        mCollapsedBar.setVisibility(View.VISIBLE);
        mCollapsedBar.getLayoutParams().width = static_part;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                mCollapsedBar.getLayoutParams().width = static_part + (int) (missing_part * interpolatedTime);
                // On the final frame the logo is hidden and the width becomes MATCH_PARENT, so the
                // bar tracks later size changes instead of a fixed pixel value.
                if(interpolatedTime == 1){
                    logoIcon.setVisibility(GONE);
                    mCollapsedBar.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                // The layout params are changed in place, so a new layout pass must be requested
                // for the width to take effect.
                mCollapsedBar.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnimUtils.fadeIn(mExpanded, FADE_ANIMATION_DURATION, 0, new AnimUtils.AnimationCallback(){
                    @Override
                    public void onAnimationEnd() {
                        // The lock is released only after the fade-in ends, so the whole
                        // widen-then-fade sequence blocks other transitions.
                        animationStart = -1;
                        mCollapsed.setVisibility(View.GONE);
                        controller.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        mSearchView.requestFocus();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mCollapsedBar.startAnimation(animation);
    }

    /**
     * Reverses the expansion: fades the field out first, then shows the logo and shrinks the bar
     * from full width minus 10 dp to 260 dp. The lock is not cleared here; it expires 500 ms after
     * the start, which covers the nominal 150 ms fade plus the 250 ms shrink.
     */
    public void animateExpandedToCollapsed(){
        if(isAnimating())
            return;


        animationStart = System.currentTimeMillis();
        final int static_part = Utils.dp2px(260), padding_left = Utils.dp2px(10), missing_part = (getWidth() - static_part - padding_left);
        mCollapsedBar.getLayoutParams().width = static_part + missing_part;
        mCollapsedBar.setAlpha(1f);
        mCollapsedBar.setVisibility(View.VISIBLE);
        final Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float reverted = 1 - interpolatedTime;
                mCollapsedBar.getLayoutParams().width = static_part + (int) (missing_part * reverted);
                if(interpolatedTime == 1){
                    // Pins the final width to exactly static_part, so rounding in the int cast
                    // cannot leave it a pixel off.
                    mCollapsedBar.getLayoutParams().width = static_part;
                }
                mCollapsedBar.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        mCollapsed.setVisibility(View.VISIBLE);
        mExpanded.setVisibility(VISIBLE);
        // The shrink starts only after the fade-out ends, so the two run one after the other
        // rather than together.
        AnimUtils.fadeOut(mExpanded, FADE_ANIMATION_DURATION, new AnimUtils.AnimationCallback() {
            @Override
            public void onAnimationEnd() {
                logoIcon.setVisibility(VISIBLE);
                mCollapsedBar.startAnimation(animation);
            }
        });
    }

    /**
     * Both gradient stops are the same color, so the fill is solid white; only the 1 dp border
     * takes the given color, with 4 dp rounded corners.
     */
    private Drawable createBackground(int color){
        GradientDrawable backgroundDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {0xffffffff, 0xffffffff});
        int borderWidth = Utils.dp2px(1f);
        backgroundDrawable.setStroke(borderWidth, color);
        int radiuses = Utils.dp2px(4f);
        backgroundDrawable.setCornerRadius(radiuses);
        return backgroundDrawable;
    }

    public boolean isAnimating() {
        // With animationStart 1000 this is true until 1500 ms; with -1 or 0 it is false at any
        // real clock time.
        return animationStart + 500 > System.currentTimeMillis();
    }
}
