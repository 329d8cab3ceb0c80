/*
 * A VideoView with a black background, centred in a RelativeLayout parent at full width and
 * content height, that registers itself as its own playback error listener.
 */
package com.appnexus.oas.mobilesdk.ui.adview;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.appnexus.oas.mobilesdk.utilities.XLogUtil;

public class XVideoView extends VideoView implements MediaPlayer.OnErrorListener {
    private String TAG = getClass().getSimpleName();

    public XVideoView(Context context) {
        super(context);
        this.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.setLayoutParams(params);
        this.setOnErrorListener(this);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        XLogUtil.e(TAG, "onError");
        return false;
    }
}
