/*
 * Drives the view transitions of the LayoutManager it is given. getAnimator turns a transition
 * map's "animation" and "direction" entries into a fade or slide on a ViewPropertyAnimator. The
 * public animate and remove methods attach end listeners that finish the work once the motion
 * stops: they swap views into containers, reset translation and alpha, and clear the
 * LayoutManager's animating and removingModal flags, which are set when an animation is prepared.
 * The static helpers put the view at its start value at once and return an animator that runs for
 * ANIMATION_DURATION milliseconds unless a caller overrides it.
 */
package com.ralnotor.troposphere.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class LayoutAnimator {
    /**
     * Length in milliseconds of every animation built here unless a caller sets another duration,
     * as startModalTransition (250) and the placeholder fade (50) do.
     */
    public static final int ANIMATION_DURATION = 300;

    /**
     * Holds the views that are animated, and the flags (animating, removingModal) and content
     * fields that the end listeners read and write.
     */
    protected final LayoutManager layoutManager;

    /**
     * When true, the modal view fades in instead of using the transition configured in the modal state.
     */
    protected boolean fadeInAnimationForModal;

    public LayoutAnimator(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Retrieves a standard fade animation.
     * Both alpha values are clamped to at least 0.2.
     *
     * @param fromAlpha 0 is fully transparent, 1 is fully opaque
     * @param toAlpha   0 is fully transparent, 1 is fully opaque
     */
    public static Animation getFadeAnimation(float fromAlpha, float toAlpha) {
        // Because of the floor, a call with (0, 1) really fades from 0.2 to 1, so the view never
        // becomes fully invisible.
        fromAlpha = Math.max(0.2F, fromAlpha);
        toAlpha = Math.max(0.2F, toAlpha);
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }

    /**
     * Retrieves a standard translate animation.
     */
    public static Animation getTranslateAnimation(float startX, float toX, float startY, float toY) {
        // The values are fractions of the view's own size, so a startY of -1 means one full view
        // height above its resting place; animateOverlay relies on this.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, startX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, startY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(ANIMATION_DURATION);
        // The motion starts slowly and reaches full speed at the end.
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    public void setFadeInAnimationForModal(boolean fadeInAnimationForModal) {
        this.fadeInAnimationForModal = fadeInAnimationForModal;
    }

    /**
     * Retrieves an animator for the transition animation, or null if the transition has no matching animation.
     */
    private ViewPropertyAnimator getAnimator(final View view, HashMap<String, Object> transition, boolean animatingIn) {
        ViewPropertyAnimator animator = null;
        LayoutManager.TRANSITION_ANIMATION anim
                = (LayoutManager.TRANSITION_ANIMATION) transition.get("animation");
        LayoutManager.TRANSITION_DIRECTION dir
                = (LayoutManager.TRANSITION_DIRECTION) transition.get("direction");

        switch (anim) {
            case FADE:
                // Both branches build the same animator, so the direction value does not matter
                // for FADE: animating in fades up and animating out fades down.
                switch (dir) {
                    case OUT:
                        if (animatingIn) {
                            animator = getFadeAnimator(view, 0, 1);
                        } else {
                            animator = getFadeAnimator(view, 1, 0);
                        }
                        break;
                    default:
                        if (animatingIn) {
                            animator = getFadeAnimator(view, 0, 1);
                        } else {
                            animator = getFadeAnimator(view, 1, 0);
                        }
                        break;
                }
                break;
            // PUSH and COVER build identical animators here.
            case PUSH:
            case COVER:
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                // A view that has not been laid out yet reports a width or height of 0; the
                // content container's size is used instead, so the slide covers a full container
                // rather than zero pixels.
                if (viewWidth == 0 || viewHeight == 0) {
                    viewWidth = layoutManager.contentContainer.getWidth();
                    viewHeight = layoutManager.contentContainer.getHeight();
                }

                // For RIGHT with a width of 1080, animating in slides translationX from 1080 to 0
                // and animating out slides it from 0 to -1080, so both move leftward; LEFT mirrors
                // this, and BOTTOM and TOP do the same on the Y axis using the height; any other
                // direction leaves the animator null.
                switch (dir) {
                    case RIGHT:
                        if (animatingIn) {
                            animator = getTranslateAnimator(view, viewWidth, 0, 0, 0);
                        } else {
                            animator = getTranslateAnimator(view, 0, 0, -viewWidth, 0);
                        }
                        break;
                    case LEFT:
                        if (animatingIn) {
                            animator = getTranslateAnimator(view, -viewWidth, 0, 0, 0);
                        } else {
                            animator = getTranslateAnimator(view, 0, 0, viewWidth, 0);
                        }
                        break;
                    case BOTTOM:
                        if (animatingIn) {
                            animator = getTranslateAnimator(view, 0, viewHeight, 0, 0);
                        } else {
                            animator = getTranslateAnimator(view, 0, 0, 0, -viewHeight);
                        }
                        break;
                    case TOP:
                        if (animatingIn) {
                            animator = getTranslateAnimator(view, 0, -viewHeight, 0, 0);
                        } else {
                            animator = getTranslateAnimator(view, 0, 0, 0, viewHeight);
                        }
                        break;
                    default:
                }
                break;
            default:
        }
        // A null result tells callers that nothing will animate, so each caller either finishes
        // the work directly or returns without it.
        return animator;
    }

    /**
     * Fades in the modal placeholder; afterwards touching the modal content dismisses the modal.
     */
    public void animateNonFullscreenModalPlaceholder() {
        // This fade lasts only 50 ms and ignores the modal transition settings; because of the
        // clamp it still starts at alpha 0.2.
        ViewPropertyAnimator animator = getFadeAnimator(layoutManager.modalPlaceholder, 0, 1).setDuration(50);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (layoutManager.modalContent != null) {
                    // Dismiss-on-touch begins only after the fade has ended; returning false
                    // leaves the event unconsumed, so other touch handling still receives it.
                    layoutManager.modalContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public synchronized boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                layoutManager.removeModal();
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets animation of transitioning to a modal view.  The way animation
     * is applied (or not) depends on the transition direction and animation.
     */
    public void animateModalView(final HashMap<String, Object> transition) {
        // The listener below runs only if getAnimator found a matching animation; with a null
        // result nothing is animated and animating is not set.
        ViewPropertyAnimator animator = getAnimator(layoutManager.modalPlaceholder, transition, true);
        if (animator == null) {
            return;
        }

        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A full screen modal view is only added once the placeholder transition has finished
                if (layoutManager.modalFullScreen && layoutManager.modalView != null) {
                    // postAtFrontOfQueue runs this ahead of other pending UI messages; the parent
                    // check stops the view from being added a second time, which addView rejects.
                    TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            final LayoutManager mngr = layoutManager;
                            if (mngr.modalView != null && mngr.modalView.getParent() == null) {
                                mngr.modalContent.addView(mngr.modalView, mngr.relativeFullScreenParams);
                            }
                            if (mngr.hideContent) {
                                mngr.hideContent();
                            }
                            if (mngr.modalBackgroundColor != null) {
                                mngr.modalContent.setBackgroundColor(mngr.modalBackgroundColor);
                            }
                        }
                    });
                }
                // Cleared whether or not a full screen view was added, ending the busy state set
                // below.
                layoutManager.animating = false;
            }
        });
        // Set after the listener is attached but before the animator starts on the next frame, so
        // the flag stays true for the whole motion.
        layoutManager.animating = true;
    }

    /**
     * Sets the animation of transitioning from one view to another.  The way animation
     * is applied (or not) depends on the transition direction and animation.
     */
    public void animateTransition(HashMap<String, Object> transition) {
        // The content container animates out with no listener of its own; only the indicator's
        // animator below drives completion, and both use ANIMATION_DURATION.
        getAnimator(layoutManager.contentContainer, transition, false);
        ViewPropertyAnimator animator = getAnimator(layoutManager.defaultIndicator, transition, true);
        if (animator == null) {
            return;
        }

        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (layoutManager.clearAds) {
                    layoutManager.clearDockableViews();
                    layoutManager.clearAds = false;
                }

                // The outgoing animation left the container translated off screen, so once the new
                // content is in place the translation is reset and the loading indicator is
                // hidden; when no content has arrived yet, the indicator stays up.
                if (layoutManager.content != null) {
                    layoutManager.contentContainer.removeAllViews();
                    layoutManager.content.setLayoutParams(layoutManager.linearFullScreenParams);
                    layoutManager.contentContainer.addView(layoutManager.content, layoutManager.linearFullScreenParams);

                    layoutManager.contentContainer.setTranslationX(0);
                    layoutManager.contentContainer.setTranslationY(0);

                    layoutManager.defaultIndicator.setVisibility(View.GONE);
                }
                else {
                    layoutManager.defaultIndicator.showIndicator();
                }

                layoutManager.animating = false;

                // The unboxing cast requires transitionMap to hold a Boolean under
                // "navbar_visible" by the time the animation ends.
                final boolean navbarDisplayed = (Boolean)layoutManager.transitionMap.get("navbar_visible");
                if (layoutManager.navigationBar != null) {
                    layoutManager.navigationBar.setVisibility(navbarDisplayed ? View.VISIBLE : View.GONE);
                }
            }
        });
        layoutManager.animating = true;
    }

    public static ViewPropertyAnimator getFadeAnimator(View view, float fromAlpha, float toAlpha) {
        fromAlpha = Math.max(0.2F, fromAlpha);
        toAlpha = Math.max(0.2F, toAlpha);
        // The start alpha is applied immediately, so the view jumps to it before the animator
        // begins.
        view.setAlpha(fromAlpha);
        ViewPropertyAnimator animator = view.animate().alpha(toAlpha).setDuration(ANIMATION_DURATION);
        // withLayer exists from API 16 on; it is looked up and invoked through reflection, and any
        // exception is ignored, which leaves the animation running without a hardware layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method method = ViewPropertyAnimator.class.getMethod("withLayer");
                method.invoke(animator);
            } catch (Exception e) {}
        }
        return animator;
    }

    public static ViewPropertyAnimator getTranslateAnimator(View view, int startX, int startY, int toX, int toY) {
        view.setTranslationX(startX);
        view.setTranslationY(startY);
        ViewPropertyAnimator animator = view.animate();
        // Only one axis is animated: X when it changes, otherwise Y. For example, (0, 1920, 0, 0)
        // animates translationY from 1920 to 0. If neither value changes, no property is animated.
        if (startX != toX) {
            animator.translationX(toX);
        }
        else if(startY != toY) {
            animator.translationY(toY);
        }
        animator.setDuration(ANIMATION_DURATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method method = ViewPropertyAnimator.class.getMethod("withLayer");
                method.invoke(animator);
            } catch (Exception e) {}
        }
        return animator;
    }

    public void startModalTransition() {
        ViewPropertyAnimator animator;
        // With the fade option the modal starts at alpha 0.2, the same floor getFadeAnimator
        // applies; otherwise the "transition.in" entry of modalState chooses the animation.
        if (fadeInAnimationForModal) {
            animator = getFadeAnimator(layoutManager.modalView, .2F, 1);
        }
        else {
            animator = getAnimator(layoutManager.modalView,
                (HashMap) Utils.getFromMap("transition.in", layoutManager.modalState), true);
        }
        // No animation matched, so the busy flag is cleared here because no end listener will run.
        if (animator == null) {
            layoutManager.animating = false;
            return;
        }
        // Overrides the duration set by getFadeAnimator or getAnimator with a shorter one.
        animator.setDuration(250);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutManager.animating = false;

                // On phones, modalContent consumes every touch that reaches it, so those touches
                // stop there instead of going to views beneath it.
                if (!Utils.isTablet()) {
                    layoutManager.modalContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }
            }
        });
    }

    public void removeModal(HashMap<String, Object> transitionMap) {
        // A full screen modal animates its whole modalContent container; otherwise only modalView
        // moves.
        final View modalView = layoutManager.modalFullScreen ? layoutManager.modalContent : layoutManager.modalView;
        ViewPropertyAnimator animator = getAnimator(modalView, transitionMap, false);
        if (animator == null) {
            layoutManager.clearModal();
            return;
        }
        // clearModal runs first; the view's alpha and translation then return to their resting
        // values, so a later reuse of the same view does not start faded or offset.
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                layoutManager.clearModal();
                layoutManager.removingModal = false;
                //Reset animation transformations
                modalView.setAlpha(1f);
                modalView.setTranslationX(0f);
                modalView.setTranslationY(0f);
            }
        };

        // Set only when an animation will run; the immediate clearModal path above never sets it.
        layoutManager.removingModal = true;
        animator.setListener(listener);
        animator.setDuration(ANIMATION_DURATION);

        if (!layoutManager.modalFullScreen) {
            layoutManager.modalContent.setOnClickListener(null);
        }
    }

    public void animateOverlay(View view) {
        // Slides the view down from one full height above its place into its place, using the
        // older Animation API on the view itself rather than a ViewPropertyAnimator.
        Animation animation = getTranslateAnimation(0, 0, -1f, 0);
        view.startAnimation(animation);
    }

    /**
     * Applies the same reset as the content branch of animateTransition's end listener, without
     * swapping any views.
     */
    public void showContent(){
        layoutManager.contentContainer.setTranslationX(0);
        layoutManager.contentContainer.setTranslationY(0);

        layoutManager.defaultIndicator.setVisibility(View.GONE);
    }

    /**
     * No-op Animation.AnimationListener, so callers can override only the callbacks they need.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    }
}
