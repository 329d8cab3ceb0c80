package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image fitted into the view, zoomed by pinching (up to MAX_ZOOM times the fitted size) and panned
 * by dragging within its edges. A tap is a click.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	/**
	 * Zoom is relative to the fitted scale: 1 is fitted and MAX_ZOOM is four times that.
	 */
	private float zoom = 1f;

	public TouchImageView(Context context) {
		super(context);
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamped to the range 1 to MAX_ZOOM. From zoom 3.5, a gesture factor of 1.5 would
				// give 5.25; it is capped at 4, so the factor applied is 4 / 3.5, about 1.14.
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				// Scales around the pinch focus. fixTranslation then pulls any exposed edge back.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				setImageMatrix(matrix);
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector report the later scroll and tap of the
				// same gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX and distanceY are the previous position minus the current one, so they
				// are negated to follow the finger.
				matrix.postTranslate(-distanceX, -distanceY);
				fixTranslation();
				setImageMatrix(matrix);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				performClick();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Every event is consumed so the view receives the whole gesture.
		return true;
	}

	/**
	 * True when the image cannot move further left: its right edge is at or inside the view's.
	 */
	public boolean isLeftLocked() {
		Drawable d = getDrawable();
		if (d == null) {
			return true;
		}
		matrix.getValues(values);
		// The one-pixel allowance absorbs float rounding at the edge.
		return values[Matrix.MTRANS_X] + d.getIntrinsicWidth() * values[Matrix.MSCALE_X] <= getWidth() + 1;
	}

	/**
	 * True when the image cannot move further right: its left edge is at or inside the view's.
	 */
	public boolean isRightLocked() {
		if (getDrawable() == null) {
			return true;
		}
		matrix.getValues(values);
		return values[Matrix.MTRANS_X] >= -1;
	}

	private void fitImage() {
		Drawable d = getDrawable();
		// Waits until the view has a size and the drawable reports a positive intrinsic size.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// For example, a 1000x500 image in a 500x500 view gives min(0.5, 1.0) = 0.5. The image is
		// shown at 500x250 and centred vertically.
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		// Fitting resets the zoom, so a new bitmap or a resize drops any pinch zoom.
		zoom = 1f;
		matrix.setScale(scale, scale);
		fixTranslation();
		setImageMatrix(matrix);
	}

	/**
	 * Centres the image on an axis where it is smaller than the view, otherwise keeps the view
	 * covered.
	 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		float dx = fix(values[Matrix.MTRANS_X], getWidth(), d.getIntrinsicWidth() * scale);
		float dy = fix(values[Matrix.MTRANS_Y], getHeight(), d.getIntrinsicHeight() * scale);
		matrix.postTranslate(dx, dy);
	}

	/**
	 * Returns a shift to apply, not a position. With a view of 500, content of 250 and trans 0,
	 * the shift is 125.
	 */
	private static float fix(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2 - trans;
		}
		if (trans > 0) {
			// A gap on the leading edge is closed by moving the content back by trans.
			return -trans;
		}
		if (trans < viewSize - contentSize) {
			// A gap on the trailing edge is closed by aligning the content's end with the view's
			// end.
			return viewSize - contentSize - trans;
		}
		return 0;
	}
}
