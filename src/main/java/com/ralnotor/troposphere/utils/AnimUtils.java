package com.ralnotor.troposphere.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Alpha fades on views. A view faded in is made visible first; a view faded out ends GONE, with
 * its alpha back at 1 so that showing it again needs no fade.
 */
public class AnimUtils {

	public static class AnimationCallback {
		public void onAnimationEnd() {
		}

		public void onAnimationCancel() {
		}
	}

	public static void crossFadeViews(View fadeIn, View fadeOut, int duration) {
		fadeIn(fadeIn, duration, 0, null);
		fadeOut(fadeOut, duration, null);
	}

	public static void fadeIn(final View view, int duration, int delay, final AnimationCallback callback) {
		view.animate().cancel();
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		view.animate().alpha(1f).setDuration(duration).setStartDelay(delay)
				.setListener(new CallbackAdapter(callback, view, View.VISIBLE));
	}

	public static void fadeOut(final View view, int duration, final AnimationCallback callback) {
		view.animate().cancel();
		view.setAlpha(1f);
		view.animate().alpha(0f).setDuration(duration).setStartDelay(0)
				.setListener(new CallbackAdapter(callback, view, View.GONE));
	}

	private static class CallbackAdapter extends AnimatorListenerAdapter {
		private final AnimationCallback callback;
		private final View view;
		private final int endVisibility;
		private boolean cancelled;

		CallbackAdapter(AnimationCallback callback, View view, int endVisibility) {
			this.callback = callback;
			this.view = view;
			this.endVisibility = endVisibility;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			cancelled = true;
			if (callback != null) {
				callback.onAnimationCancel();
			}
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			view.animate().setListener(null);
			if (cancelled) {
				return;
			}
			view.setVisibility(endVisibility);
			view.setAlpha(1f);
			if (callback != null) {
				callback.onAnimationEnd();
			}
		}
	}
}
