package com.appnexus.oas.mobilesdk.ui.custom;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.
// A bar under the video: play/pause, a seek bar, mute and full screen.

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appnexus.oas.mobilesdk.utilities.Drawables;
import com.appnexus.oas.mobilesdk.utilities.XUtility;

public class XVideoControllerView extends LinearLayout {
	private static final long PROGRESS_UPDATE_MS = 500;

	public ImageButton pause;
	public SeekBar progressBar;
	private final TextView mute;
	private final TextView fullScreen;
	private final int anchorViewId;
	private IMediaPlayerControl player;
	private final Handler handler = new Handler();
	private boolean showing;

	public interface IMediaPlayerControl {
		void start();

		void pause();

		boolean isPaused();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();

		void mute();

		boolean isMute();

		void unMute();

		void rewind();
	}

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (showing) {
				handler.postDelayed(this, PROGRESS_UPDATE_MS);
			}
		}
	};

	public XVideoControllerView(Context context, int anchorViewId, RelativeLayout parent) {
		super(context);
		this.anchorViewId = anchorViewId;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0x99000000);
		int size = XUtility.getSizeInDP(context, 40);

		pause = new ImageButton(context);
		pause.setBackgroundColor(Color.TRANSPARENT);
		pause.setImageDrawable(Drawables.PAUSE.decodeImage(context));
		pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player == null) {
					return;
				}
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				updateButtons();
			}
		});
		addView(pause, new LayoutParams(size, size));

		progressBar = new SeekBar(context);
		progressBar.setMax(1000);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && player != null) {
					player.seekTo((int) ((long) player.getDuration() * progress / 1000));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		addView(progressBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		mute = textButton(context, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player == null) {
					return;
				}
				if (player.isMute()) {
					player.unMute();
				} else {
					player.mute();
				}
				updateButtons();
			}
		});
		addView(mute, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size));

		fullScreen = textButton(context, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player != null) {
					player.toggleFullScreen();
					updateButtons();
				}
			}
		});
		addView(fullScreen, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size));
		setVisibility(GONE);
	}

	private static TextView textButton(Context context, OnClickListener listener) {
		TextView button = new TextView(context);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		int padding = XUtility.getSizeInDP(context, 8);
		button.setPadding(padding, 0, padding, 0);
		button.setOnClickListener(listener);
		return button;
	}

	public void setMediaPlayer(IMediaPlayerControl player) {
		this.player = player;
		updateButtons();
	}

	/** Places this bar at the bottom of the given layout, below the anchor view. */
	public void setAnchorView(RelativeLayout anchor, IMediaPlayerControl player) {
		this.player = player;
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_LEFT, anchorViewId);
		params.addRule(RelativeLayout.ALIGN_RIGHT, anchorViewId);
		anchor.addView(this, params);
	}

	public void show() {
		setVisibility(VISIBLE);
		updateButtons();
		if (!showing) {
			showing = true;
			handler.post(progressUpdater);
		}
	}

	public void hide() {
		showing = false;
		handler.removeCallbacks(progressUpdater);
		setVisibility(GONE);
	}

	private void updateButtons() {
		if (player == null) {
			return;
		}
		pause.setImageDrawable((player.isPlaying() ? Drawables.PAUSE : Drawables.PLAY).decodeImage(getContext()));
		pause.setEnabled(player.canPause());
		mute.setText(player.isMute() ? "Unmute" : "Mute");
		fullScreen.setText(player.isFullScreen() ? "Exit full screen" : "Full screen");
	}

	private void updateProgress() {
		if (player == null) {
			return;
		}
		int duration = player.getDuration();
		if (duration > 0) {
			progressBar.setProgress((int) ((long) player.getCurrentPosition() * 1000 / duration));
		}
		progressBar.setSecondaryProgress(player.getBufferPercentage() * 10);
	}
}
