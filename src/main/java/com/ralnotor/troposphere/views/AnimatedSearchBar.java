package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;

/**
 * Lays out a <code>search</code> view and a <code>cancel</code> button side by side.
 * Showing the button slides <code>cancel</code> in from the right edge while an optional
 * <code>top</code> view collapses; hiding it reverses the animation.
 */
public class AnimatedSearchBar extends LinearLayout {
	
	public AnimatedSearchBar(Context context) {
		super(context);
	}

	public AnimatedSearchBar(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@SuppressLint("NewApi") public AnimatedSearchBar(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}
	
	public interface AnimatedSearchListener{
		void searchSizeChanged();
	}
	
	private enum ANIMATION_DIRECTION{
		SHOW_BUTTON,
		HIDE_BUTTON,
	}
	
	/**
	 * Runs the animation frames
	 */
	private final Handler mAnimationHandler = TroposphereActivity.handler;

	/**
	 * Whether the cancel button is shown
	 */
	private boolean editMode;
	
	/**
	 * Width of <code>search</code> while animating, -1 otherwise
	 */
	private int editWidth = -1;
	
	private View search;
	
	private View top;
	
	/**
	 * Full height of <code>top</code>
	 */
	private int topHeight;
	
	/**
	 * Indicate if the animation is about showing or hiding
	 */
	private ANIMATION_DIRECTION animationDirection;
	
	/**
	 * End of the running animation in milliseconds, 0 when idle
	 */
	private long endTime;

	/**
	 * Length of the animation in milliseconds
	 */
	private final float ANIMATION_DURATION = 300;
	
	/**
	 * <code>cancel</code> is a sibling of <code>search</code>
	 */
	private View cancel;
	
	/**
	 * One frame of the animation; it reposts itself until endTime passes, then sets endTime to 0.
	 */
	private final Runnable animation = new Runnable() {
		
		@Override
		public void run() {
			if(endTime == 0){
				/*
				 * No animation running
				 */
			}else{
				final long currentTime = System.currentTimeMillis();
				
				/*
				 * Animate based on the width of the cancel button
				 */
				final float cancelWidth = findViewById(R.id.cancel).getMeasuredWidth();
				
				/*
				 * Remember the full height of the top view the first time it is needed
				 */
				if(topHeight == 0 && top != null){
					// Cached once; if top was first read at height 0 it is read again on the next
					// frame.
					topHeight = top.getHeight();
				}
				
				switch (animationDirection) {
				case SHOW_BUTTON:
					if(endTime < currentTime){
						/*
						 * Animation finished: the cancel button stays visible
						 */
						editWidth = -1;
						editMode = true;
					}else{
						/*
						 * Shrink the search view by the part of the cancel width already shown
						 */
						float temp = ANIMATION_DURATION + (currentTime - endTime);
						editWidth = getWidth() - (int) (temp / ANIMATION_DURATION * cancelWidth);
					}
					if(top != null){
						if(endTime < currentTime){
							top.getLayoutParams().height = 0;
						}else{
							// The top view shrinks in proportion to the time left; with 150 of 300
							// ms left it is at half height.
							top.getLayoutParams().height = (int) ((endTime - currentTime) / ANIMATION_DURATION * topHeight);
						}
					}
					break;
				case HIDE_BUTTON:
					if(endTime < currentTime){
						/*
						 * Animation finished: the search view takes the whole width again
						 */
						editWidth = -1;
						editMode = false;
					}else{
						// Search widens as time runs out; the cancel part shrinks with the time
						// left.
						editWidth = getWidth() - (int) ((endTime - currentTime) / ANIMATION_DURATION * cancelWidth);
					}
					if(top != null){
						if(endTime < currentTime){
							top.getLayoutParams().height = topHeight;
						}else{
							float temp = ANIMATION_DURATION + (currentTime - endTime);
							top.getLayoutParams().height = (int) (temp / ANIMATION_DURATION * topHeight);
						}
					}
					break;
				default:
					break;
				}

				/*
				 * Relayout the parent so the new sizes take effect
				 */
				getParent().requestLayout();
				
				if(currentTime < endTime){
					mAnimationHandler.post(animation);
				}else{
					/*
					 * Animation finished
					 */
					endTime = 0;
				}
			}
		}
	};
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if(cancel != null){
			/*
			 * Width available to this bar
			 */
			final int searchWidth = MeasureSpec.getSize(widthMeasureSpec);
			
			/*
			 * Restrict the <code>cancel</code> to at most that width
			 */
			cancel.measure(MeasureSpec
					.makeMeasureSpec(searchWidth, MeasureSpec.AT_MOST),
					heightMeasureSpec);
		}
	}

	/*
	 * <code>search</code> and <code>cancel</code> are vertically centered.
	 * <code>editMode</code> and <code>editWidth</code> decide how the width is
	 * shared between them.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are looked up on the first layout; the bar must contain views with ids search
		// and cancel.
		if(search == null){
			search = findViewById(R.id.search);
			cancel = findViewById(R.id.cancel);
			final int padding = Utils.dp2px(15);
			search.setPadding(padding, search.getPaddingTop(), padding, search.getPaddingBottom());
		}
		
		final int buttonWidth = cancel.getMeasuredWidth();
		
		/*
		 * The left margin and right margin
		 */
		final int left = getPaddingLeft();
		final int right = r - l - getPaddingRight();
		
		/*
		 * Center search vertically
		 */
		final int searchHeight = search.getMeasuredHeight();
		// Offset relative to this view; l and t are in parent coordinates and are not added.
		final int top = (b - t - searchHeight) >> 1;
		final int bottom = top + searchHeight;
		
		/*
		 * Center cancel vertically
		 */
		final int cancelHeight = cancel.getMeasuredHeight();
		final int cancelTop = (b - t - cancelHeight) >> 1;
		final int cancelBottom = cancelTop + cancelHeight;
		
		// editWidth is -1 when idle, so the static layout is used then.
		if(editWidth > 0){
			/*
			 * While animating, editWidth decides where search ends and cancel begins
			 */
			search.layout(left, top, editWidth + left, bottom);
			cancel.layout(editWidth + left, cancelTop,
					editWidth + left + buttonWidth,
					cancelBottom);
		}else{
			if (editMode) {
						
				/*
				 * In editMode, search leaves room for the cancel button
				 */
				search.layout(left, top, right - buttonWidth, bottom);
				
				/*
				 * The cancel button ends at the right edge
				 */
				cancel.layout(right - buttonWidth,
						cancelTop, 
						right,
						cancelBottom);
			} else {
				
				/*
				 * Otherwise search takes the whole width
				 */
 				search.layout(left, top, right, bottom);
					
 				/*
 				 * The cancel button is collapsed at the right edge
 				 */
 				cancel.layout(right,
					cancelTop,
					right, 
					cancelBottom
 					);
			}
		}
	}
	
	public void setTopView(View top){
		this.top = top;
	}
	
	public void showButton() {
		
		final long currentTime = System.currentTimeMillis();

		/*
		 * Reverse a running animation from the point it has reached
		 */
		if(endTime > currentTime){
			final long intervalLeft = endTime - currentTime;
			// The reversal runs as long as what was already shown; with 100 of 300 ms left, it
			// ends 200 ms from now.
			endTime = currentTime + (long)ANIMATION_DURATION - intervalLeft;
		}else{
			endTime = currentTime + (int)ANIMATION_DURATION;
		}
		
		animationDirection = ANIMATION_DIRECTION.SHOW_BUTTON;
		
		mAnimationHandler.post(animation);
		
	}
		
	public void hideButton(boolean immediately) {
		
		final long currentTime = System.currentTimeMillis();
		
		/*
		 * Finish at once, or reverse a running animation from the point it has reached
		 */
		if(immediately){
			// An end time that is already reached makes the next frame jump straight to the final
			// hidden state.
			endTime = currentTime;
		} else if(endTime > currentTime){
			final long intervalLeft = endTime - currentTime;
			endTime = currentTime + (long)ANIMATION_DURATION - intervalLeft;
		}else{
			endTime = currentTime + (int)ANIMATION_DURATION;
		}
		
		animationDirection = ANIMATION_DIRECTION.HIDE_BUTTON;
		
		mAnimationHandler.post(animation);
	}

	private AnimatedSearchListener listener;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(listener != null){
			listener.searchSizeChanged();
		}
	}

	public void setSearchSizeListener(AnimatedSearchListener listener) {
		this.listener = listener;
	}
	
}
