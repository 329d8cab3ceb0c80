/*
 * Lets a WebView show video full screen. When the page asks for a custom view, the frame it passes
 * goes to the activity's showVideo, and a focused VideoView inside that frame gets this object as
 * its completion and error listener and is started. Hiding, whether the page asks for it or
 * playback completes, goes through the activity's hideVideo and then clear. The same zero-sized
 * ProgressBar serves as the loading view for every video.
 */
package com.ralnotor.troposphere.utils;

import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.ralnotor.troposphere.TroposphereActivity;

@SuppressWarnings("deprecation")
public class VideoClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    private FrameLayout mCustomViewContainer;
    private VideoView mCustomVideoView;
    private final View progressFix;
    
    public VideoClient() {
        // Built with the activity as its context, so the activity must exist before this client is
        // created.
        progressFix = new ProgressBar(TroposphereActivity.getActivity());
        progressFix.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if(view instanceof FrameLayout) {
            mCustomViewContainer = (FrameLayout) view;
            // Only a focused VideoView child gets listeners and is started; any other frame is
            // still shown, but its playback is not controlled here.
            if(mCustomViewContainer.getFocusedChild() instanceof VideoView) {
                mCustomVideoView = (VideoView)mCustomViewContainer.getFocusedChild();
                mCustomVideoView.setOnCompletionListener(this);
                mCustomVideoView.setOnErrorListener(this);
                mCustomVideoView.start();
            }
            TroposphereActivity.getActivity().showVideo(mCustomViewContainer, this, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        TroposphereActivity.getActivity().hideVideo();
        clear();
    }

    public void clear() {
        if (mCustomViewContainer != null)
            mCustomViewContainer.setVisibility(View.GONE);
        // A view can have only one parent, so the progress view is detached here so that it can be
        // attached again for the next video.
        ViewGroup parent = (ViewGroup) progressFix.getParent();
        if (parent != null) parent.removeView(progressFix);
        if(mCustomVideoView != null) {
            mCustomVideoView.setVisibility(View.GONE);
            mCustomVideoView = null;
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        mCustomViewContainer.setVisibility(View.GONE);
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion, and clear does not run.
        TroposphereActivity.getActivity().hideVideo();
        return true;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return progressFix;
    }
}
