/*
 * Black LinearLayout wrapping one video view. On every measure the video view gets explicit pixel
 * dimensions, built from the longer and shorter side of the measured area and arranged to match
 * the current orientation.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class VideoFixerLayout extends LinearLayout {

	private final View videoView;
	private int screenWidth = -1;
	private int screenHeight = -1;
	private boolean screenOrientationLandscape;
	private final LayoutParams params;

	public VideoFixerLayout(Context context) {
		super(context);
		// Only the two-argument constructor is usable; this one always throws.
		throw new IllegalStateException("You have to use VideoFixerLayout(context, videoView) constructor.");
	}
	
	public VideoFixerLayout(Context context, View view) {
		super(context);
		
		this.videoView = view;
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		setBackgroundColor(0xFF000000);
		
		addView(view);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		boolean landscape = width > height;
		
		// The sides are recomputed only on the first measure or when the orientation flips: a 1080
		// by 1920 spec stores 1920 and 1080, giving the video 1080 by 1920 in portrait.
		if (screenWidth == -1 || screenHeight == -1 || landscape != screenOrientationLandscape) {
			screenWidth = Math.max(width, height);
			screenHeight = Math.min(width, height);
			screenOrientationLandscape = landscape;
		}
		
		// Give the video view explicit pixel dimensions matching the current orientation.
		params.width = landscape ? screenWidth : screenHeight;
		params.height = landscape ? screenHeight : screenWidth;
		videoView.setLayoutParams(params);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
