package com.appnexus.oas.mobilesdk;

import android.view.MotionEvent;

/**
 * 
 * This interface is to be used by the publisher for listening to video ads
 * 
 * 
 */
public interface IVideoAd {

    /**
	 * This callback interface method is sent when the video is played
	 * 
	 */	
	public void onVideoPlay();

	/**
	 * This callback interface method is sent when the video is paused.
	 * 
	 * 
	 */
	public void onVideoPause(long currentPositionInMillis);

	/**
	 * This callback interface method is sent when the video is resumed.
	 * 
	 * 
	 */
	public void onVideoResume(long currentPositionInMillis);
	
	/**
	 * This callback interface method is sent when the video skip action is performed.
	 * 
	 * 
	 */
	public void onVideoSkip(long currentPositionInMillis);

	/**
	 * This callback interface method is sent when the ad is mute
	 * 
	 */
	public void onMuteVideo();

	/**
	 * This callback interface method is sent when the ad is Unmute
	 * 
	 */
	public void onUnMuteVideo();

	/**
	 * Video Quartile status (for naive measurement partners)
	 * @param xVideoQuartile values can be 0, 1, 2 or 3
	 */
	public void onQuartileFinish(int xVideoQuartile);

	/**
	 * On Video player enters full screen mode
	 * 
	 */
	public void onVideoPlayerEnterFullScreenMode();

	/**
	 * On Video player exits full screen mode
	 * 
	 */
	public void onVideoPlayerExitFullScreenMode();

	/**
	 * On user forwards the video
	 * 
	 */
	public void onVideoPlayerRewind(long currentPositionInMillis, long updatedPositionInMillis);

   /**
	* On video click
	* 
	* @param event
	*            - Motion event details
	*/
    public void onVideoClick(MotionEvent event);

   /**
	 * Ad finished event for preroll
	 * 
	 */
    public void onPrerollAdFinished();

}
