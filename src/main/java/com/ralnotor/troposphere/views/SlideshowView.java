/*
 * Pages horizontally through a list of images, keeping at most three children attached at a time:
 * the previous image (or a blank placeholder before the first one), the current image and the next
 * one. init builds one TouchImageView per map entry and a matching list of empty bitmap slots,
 * then calls show. show rebuilds the children around the current index and starts a DynamicLoader
 * thread for the current bitmap if its slot is still empty. Touch handling scrolls the content by
 * hand. On release, snapToScreen moves currentView and rebuilds the children so the current image
 * sits one view width from the left again. Loaded bitmaps are stored on the main thread and
 * recycled on detach.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.SlideshowController;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class SlideshowView extends ViewGroup implements View.OnClickListener {
	/**
	 * Drives the snap animations; computeScroll copies each step into mScrollX and the view's
	 * scroll.
	 */
	private final Scroller mScroller;
	/**
	 * Own copy of the horizontal offset, resynced from getScrollX after every touch event and
	 * every animation step.
	 */
	private int mScrollX = 0;
	/**
	 * The constructor and snapToScreen only ever set this to 1, so the centered child is always
	 * the second one, at an offset of one view width.
	 */
	private int mCurrentScreen = 0;
	
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private int mTouchState = 0;
	private int mTouchSlop = 0;
	
	private float mLastMotionX;
	private static final int SNAP_VELOCITY = 1000;
	private VelocityTracker mVelocityTracker;
	
	/**
	 * Index into items and images of the image on screen; show clamps it to the list range.
	 */
	private int currentView;

	private TouchImageView touchImageView;

	/**
	 * scrollTested and scrolling are reset on each ACTION_DOWN. scrollTested records that the
	 * first move direction was checked; scrolling records that the check allowed paging.
	 */
	private boolean scrollTested;
	private boolean scrolling;

	private ArrayList<TouchImageView> items;
	private ArrayList<HashMap<String, Object>> resourceMap;
	private SlideshowController controller;
	/**
	 * One slot per image, null until a loader stores its bitmap; after init its size matches
	 * items.
	 */
	private final ArrayList<Bitmap> images;
	private Bitmap errorImage;
	private String baseUrl;
	
	private View emptyView;
	private String errorImageUrl;
	private int delay;
	
	public SlideshowView(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);
		
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mCurrentScreen = 1;
		
		images = new ArrayList<Bitmap>();
		ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Must run before the view measures or gets touches, since show, onSizeChanged and the touch
	 * code use controller and items. A repeated call replaces items, so loaders started by the
	 * earlier call drop their results.
	 */
	public void init(int idx, ArrayList<HashMap<String, Object>> imageMap, SlideshowController controller, String baseUrl, String errorImage, int delay) {
		this.controller = controller;
		items = new ArrayList<TouchImageView>();
		resourceMap = imageMap;
		currentView = idx;
		this.delay = delay;
		errorImageUrl = errorImage;
		// The slots are cleared and refilled in the same list object, so loaders detect a new init
		// through items rather than through this list.
		images.clear();
		this.baseUrl = baseUrl;
		inflateViews();

		if (emptyView == null) {
			emptyView = new View(TroposphereActivity.getActivity());
		}
		
		int size = imageMap.size();
		for (int i = 0; i < size; i++) {
			images.add(null);
		}
		show(currentView);
	}

	private void inflateViews() {
		TroposphereActivity context = TroposphereActivity.context;
		for (int i = 0; i < resourceMap.size(); i++) {
			TouchImageView v = new TouchImageView(context);
			v.setOnClickListener(this);
			items.add(v);
		}
	}

	private synchronized void show(int idx) {
		// Children are rebuilt on every call. Removing and adding them requests a layout, and
		// onMeasure then scrolls back to the middle offset.
		removeAllViews();
		if (!items.isEmpty()) {
			// For example, -1 becomes 0, and 7 with five items becomes 4.
			if (idx < 0) {
				idx = 0;
			} else if (idx >= items.size()) {
				idx = items.size() - 1;
			}

			currentView = idx;
			
			int size = items.size();
			// Before the first image the blank placeholder fills the left slot, so the current
			// image is still the second child.
			if (idx == 0) {
				addView(emptyView);
			} else {
				addView(items.get(idx - 1));
			}
			addView(items.get(idx));

			// Only the current image is fetched; its neighbours stay blank until they become
			// current themselves.
			if (images.get(idx) == null) {
				String url = (String) resourceMap.get(idx).get("url");
				Logger.log(url + " vs " + baseUrl, "slideshow");
				url = Utils.realUrl(url, baseUrl);
				Logger.log(url, "slideshow");
				
				new DynamicLoader(images, url, items.get(idx), idx).start();
			}

			touchImageView = items.get(idx);
			
			// The last image gets no right neighbour, so only two children are attached.
			if (items.size() > 1 && idx < size - 1) {
				addView(items.get(idx + 1));
			}
			
			controller.updateLabels(idx);
		}
	}

	@Override
	public synchronized boolean onInterceptTouchEvent(final MotionEvent ev) {
		/*
        * Shortcut the most recurring case: the user is in the dragging
        * state and he is moving his finger.  We want to intercept this
        * motion.
        */
		final int action = ev.getAction();
		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}
		final float x = ev.getX();
		switch (action) {
		case MotionEvent.ACTION_MOVE: {
			if (ev.getPointerCount() > 1) {
				return false;
			}
			
			// mLastMotionX is not updated on moves here, so dx is measured from the ACTION_DOWN
			// position.
			float dx = x - mLastMotionX;
			// The first nonzero move is checked once per gesture. A leftward move enables paging
			// only if the image reports isLeftLocked, and a rightward one only if it reports
			// isRightLocked. Later moves without that permission are left to the image.
			if (!scrollTested) {
				if (touchImageView != null && dx != 0) {
					if (x - mLastMotionX < 0) {
						if (touchImageView.isLeftLocked()) {
							scrolling = true;
						}
					} else {
						if (touchImageView.isRightLocked()) {
							scrolling = true;
						}
					}
					scrollTested = true;
				}
			} else if (!scrolling) {
				return false;
			}
			
			// Dragging right on the first image snaps back and keeps the event instead of scrolling
			// toward the placeholder.
			if (scrolling && dx > 0 && currentView == 0) {
				snapToDestination();
				return true;
			}

			// A move beyond the touch slop claims the gesture: with a 16 px slop, a 20 px drag
			// intercepts and a 10 px drag does not yet.
			final int xDiff = (int) Math.abs(dx);
			final int touchSlop = mTouchSlop;
			final boolean xMoved = xDiff > touchSlop;
			if (xMoved) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger marks the check as done without enabling paging, so the rest of the
			// gesture stays with the image.
			scrollTested = true;
			break;
		case MotionEvent.ACTION_DOWN: {
			scrollTested = false;
			scrolling = false;
			mLastMotionX = x;
		    // A down that lands during an unfinished snap animation is claimed at once, so
		    // onTouchEvent can stop the animation.
		    mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_REST) {
				// Release the drag.
				return false;
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		if (getChildCount() == 0) {
			return true;
		}
		
		// self-made velocity tracker: put touch events in mVelocityTracker
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		final int action = event.getAction();
		final float x = event.getX();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        if (!mScroller.isFinished()){
            mScroller.abortAnimation();
        }              
        mLastMotionX = x;
        break;
        case MotionEvent.ACTION_MOVE:
        	// deltaX is positive when the finger moves left, which scrolls toward the next image.
        	final int deltaX = (int) (mLastMotionX - x);
        	if (deltaX < 0 && currentView == 0) {
				return true;
			}
        	mLastMotionX = x;
            if (deltaX < 0) {
            	if (mScrollX > 0) {
                	// Math.max keeps the offset from going below 0: with mScrollX 300 and deltaX
                	// -500, the view scrolls by -300.
                	scrollBy(Math.max(-mScrollX, deltaX), 0);
				}
            } else if (deltaX > 0) {
            	// Room left before the last child's right edge enters the view: three 1080 px
            	// children at mScrollX 1080 leave 3240 - 1080 - 1080 = 1080.
            	final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - mScrollX - getWidth();
                if (availableToScroll > 0) {
                	scrollBy(Math.min(availableToScroll, deltaX), 0);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        		final VelocityTracker velocityTracker = mVelocityTracker;
        		// Velocity in pixels per second; a positive value means the finger moved right.
        		velocityTracker.computeCurrentVelocity(1000);
        		int velocityX = (int) velocityTracker.getXVelocity();
        		// A fling to the right faster than SNAP_VELOCITY goes to the previous image, and
        		// one to the left goes to the next image; slower releases snap to the nearest
        		// screen.
        		if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
        			// Fling enough to move left
        			if (currentView > 0) {
        				snapToScreen(mCurrentScreen - 1);
					} else {
						// The first image has no predecessor, so the scroll animates back toward
						// the middle offset, and show rebuilds the same children.
						int delta = getScrollX() - getWidth();
						// first screen, but ignore gap.
						mScroller.startScroll(getScrollX(), 0, -delta, 0, 2 * delta);
						show(currentView);
						invalidate();
					}
        		} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
        			// Fling enough to move right
        			snapToScreen(mCurrentScreen + 1);
        		} else {
        			snapToDestination();
        		}
        		
        		// A fresh tracker is obtained for each gesture and recycled when it ends.
        		if (mVelocityTracker != null) {
        			mVelocityTracker.recycle();
        			mVelocityTracker = null;
        		}
        		
        		mTouchState = TOUCH_STATE_REST;
            break;
        case MotionEvent.ACTION_CANCEL:
        	mTouchState = TOUCH_STATE_REST;
            break;
        }
        
        mScrollX = getScrollX();
		return true;
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds the offset to the nearest screen: at width 1080, mScrollX 1700 gives (1700 + 540)
		// / 1080 = 2, the next image, while 1500 gives 1, the current one.
		final int whichScreen = (mScrollX + (screenWidth / 2)) / screenWidth;
		snapToScreen(whichScreen);
	}

	public void snapToScreen(int whichScreen) {
		int dx = (whichScreen - mCurrentScreen);
		// Re-expresses the offset against the children that show will build around the new image,
		// so the animation continues from what is on screen. For example, mScrollX 1700 with width
		// 1080 and dx 1 becomes 620, and delta 1080 - 620 = 460 slides the new image into place.
		mScrollX -= getWidth() * dx;
		mCurrentScreen = 1;
		int newX = getWidth();

		final int delta = newX - mScrollX;
		// running across an edge: scroll back without changing the current view.
		if (currentView + dx >= items.size()) {
			mScroller.startScroll(mScrollX, 0, delta, 0, 2 * Math.abs(delta));
		} else if (currentView + dx < 0) {
			mScroller.startScroll(mScrollX, 0, delta, 0, 2 * Math.abs(delta));
		} else {
			// Outside this range no animation starts, and the layout requested by show sets the
			// scroll to the middle offset.
			if (mScrollX > 0 && mScrollX < (getWidth() << 1)) {
				// mScrollX stays between 0 and 2 * width, during which there are valid views in different positions
				mScroller.startScroll(mScrollX, 0, delta, 0, 2 * Math.abs(delta));
			}
			currentView += dx;
			
			// A snap back to the same image (dx 0) still rebuilds the children but posts no
			// notification.
			if (dx != 0) {
				NotificationCenter.postNotification("google_ads.load");
			}
			
			show(currentView);
			invalidate();
		}
	}
	
	@Override
	protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
		// Places the children side by side; with three 1080 px children their left edges are 0,
		// 1080 and 2160. GONE children take no space.
		int childLeft = 0;
		final int count = getChildCount();
		
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The controller receives the new height on every size change.
		controller.setHeight(h);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Exact width and height are required; any other spec throws.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("error mode.");
		}
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("error mode.");
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child gets the parent's exact spec, so every child fills one full page.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		
		// Runs on every measure, so each relayout returns the view to the middle screen.
		scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	public void computeScroll() {
		// Advances a running snap animation and schedules the next frame until the scroller
		// finishes.
		if (mScroller.computeScrollOffset()) {
			mScrollX = mScroller.getCurrX();
			scrollTo(mScrollX, 0);
			postInvalidate();
		}
		
	}

	@Override
	public void onClick(View v) {
		controller.toggleViews();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// After clearing, idx < bitmaps.size() fails for any loader still running, so its bitmap
		// is not stored.
		for (Bitmap bitmap : images) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		images.clear();
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// One second later on the main handler, an offset that is not a multiple of the width
		// calls snapToScreen with dx 0. This animates back to the middle without changing the
		// image.
		if (getWidth() > 0) {
			TroposphereActivity.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getScrollX() % getWidth() != 0) {
						snapToScreen(mCurrentScreen);
					}
				}
			}, 1000);
		}
	}
	
	/**
	 * One thread per image fetch, started by show.
	 */
	private final class DynamicLoader extends Thread {
		private final ArrayList<Bitmap> bitmaps;
		private final String url;
		private final TouchImageView view;
		private final int idx;
		/**
		 * Captures items at construction; init replaces items, so a result from an earlier init
		 * fails the owner check.
		 */
		private final ArrayList<TouchImageView> owner = items;
		/**
		 * Cleared in finally, so the delayed indicator thread does not show the indicator after
		 * the load has ended.
		 */
		private boolean showIndicator = true;
		
		public DynamicLoader(ArrayList<Bitmap> images, String url, TouchImageView imageView, int idx) {
			this.bitmaps = images;
			this.url = url;
			this.view = imageView;
			this.idx = idx;
			
			// Waits delay ms, then shows the indicator of the SlideshowView's parent only if the
			// load has not finished by then.
			new Thread(){
				public void run() {
					try {
						Thread.sleep(delay);
						if (showIndicator) {
							ViewParent parent = getParent();
							if (parent != null && parent instanceof IndicatorContainer) {
								((IndicatorContainer) parent).showIndicator();
							}
						}
					} catch (InterruptedException e) {
					}
				};				
			}.start();
		}

		public void run() {
			try {
				Thread.sleep(250);
				final CacheResponse response = WebCache.getInstance().get(url);
				// Only a 200 response is decoded; any other status reports the response and shows
				// the error image.
				if (response.getStatusCode() == 200) {
					byte[] data = response.getData();
					try {
						final Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
						TroposphereActivity.handler.post(new Runnable() {
							@Override
							public void run() {
								if (bitmaps == images && owner == items && idx < bitmaps.size()) {
									view.setImageBitmap(b);
									bitmaps.set(idx, b);
								}
							}
						});
						// Stored together with the view update on the main thread, only while the
						// list still belongs to the same init.
						// The finally block still runs on this return, hiding the indicator.
						return;
					} catch (OutOfMemoryError oome) {
						// Running out of memory while decoding falls through to the error path
						// below.
						Logger.error("Memory", oome);
					}
				}
				controller.showError(response);
				loadErrorImage();
				// This return also runs the finally block.
				return;
			} catch (final Exception e) {
				// Only this exception path reaches the generic error report after the finally
				// block, since the other paths return.
				loadErrorImage();
				Logger.error("Slideshow", e);
			}
			finally
			{
				showIndicator = false;
				
				ViewParent parent = getParent();
				if (parent != null && parent instanceof IndicatorContainer) {
					((IndicatorContainer) parent).hideIndicator();
				}

				System.gc();
			}
			controller.showError(new CacheResponse(null, null, WebCache.DEFAULT_RESPONSE_ERROR));
		}

		private void loadErrorImage() {
			// The error image is fetched once and cached in the outer field shared by all loaders.
			// A failed or empty fetch leaves it null, so the next failure tries again.
			if (errorImage == null) {
				try {
					// Load error image
					CacheResponse response = WebCache.getInstance().get(errorImageUrl);
					byte data[] = response.getData();
					if (data == null || data.length == 0) {
						return;
					}
					errorImage = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (Throwable e) {
					// ignore errors
				}
			}

			if (errorImage != null) {
				TroposphereActivity.handler.post(new Runnable() {
					public void run() {
						// Only the view is updated and the slot in images stays null, so showing
						// this image again starts a new load.
						if (bitmaps == images) {
							view.setImageBitmap(errorImage);
						}
					}
				});
			}
		}
	}
}
