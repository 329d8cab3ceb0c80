package com.ralnotor.troposphere.host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The device's video playback, which Robolectric's VideoView lacks (it never prepares a video): the video is
 * fetched and its duration read from its movie header (the MP4 "mvhd" box); then the view is prepared, plays
 * with its position advancing with the main looper's clock, and completes at its end. A file that is not a
 * video is a playback error, as on the device. Start runs with it: @Config(shadows = ShadowVideoPlayback.class).
 */
@Implements(VideoView.class)
public class ShadowVideoPlayback extends ShadowSurfaceView {
	private final Handler main = new Handler(Looper.getMainLooper());
	private MediaPlayer.OnPreparedListener onPrepared;
	private MediaPlayer.OnCompletionListener onCompletion;
	private MediaPlayer.OnErrorListener onError;
	private Uri uri;
	/**
	 * -1 means no video is prepared. start() then only records the request, and getDuration
	 * reports -1.
	 */
	private int duration = -1;
	private int position;
	/** The clock's time when playback last started, or -1 when not playing. */
	private long startedAt = -1;
	private boolean startWhenPrepared;

	private final Runnable complete = new Runnable() {
		@Override
		public void run() {
			// At the end the position stays at the duration, so getCurrentPosition equals
			// getDuration. The listener gets a null player.
			position = duration;
			startedAt = -1;
			if (onCompletion != null) {
				onCompletion.onCompletion(null);
			}
		}
	};

	@Implementation
	protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPrepared = listener;
	}

	@Implementation
	protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		onCompletion = listener;
	}

	@Implementation
	protected void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		onError = listener;
	}

	@Implementation
	protected void setVideoURI(final Uri video) {
		stopPlayback();
		uri = video;
		// The fetch runs off the main thread so the main looper keeps running. Its result is
		// posted back, so listeners run on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int length;
				try {
					length = duration(read(video));
				} catch (IOException e) {
					length = -1;
				}
				final int prepared = length;
				main.post(new Runnable() {
					@Override
					public void run() {
						prepared(video, prepared);
					}
				});
			}
		}).start();
	}

	private void prepared(Uri video, int length) {
		// This is an identity check against the Uri given to this call. If a later setVideoURI or
		// stopPlayback replaced or cleared uri, the stale result is dropped.
		if (video != uri) {
			return;
		}
		// A fetch failure, a file with no movie header, or a zero timescale all arrive as length
		// <= 0. Clearing uri stops a later start() from waiting for a prepare.
		if (length <= 0) {
			uri = null;
			if (onError != null) {
				onError.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
			}
			return;
		}
		duration = length;
		if (onPrepared != null) {
			// The listener gets a fresh MediaPlayer, not one bound to this playback.
			onPrepared.onPrepared(new MediaPlayer());
		}
		if (startWhenPrepared) {
			play();
		}
	}

	@Implementation
	protected void start() {
		if (duration < 0) {
			// A start before any video is set does nothing. A start before prepare plays once the
			// video is prepared.
			startWhenPrepared = uri != null;
		} else if (startedAt < 0) {
			play();
		}
	}

	private void play() {
		startWhenPrepared = false;
		startedAt = SystemClock.uptimeMillis();
		// The completion is rescheduled for the time left. For example, duration 10000 and
		// position 4000 complete 6000 ms after this call.
		main.removeCallbacks(complete);
		main.postDelayed(complete, duration - position);
	}

	@Implementation
	protected void pause() {
		startWhenPrepared = false;
		if (startedAt >= 0) {
			position = getCurrentPosition();
			startedAt = -1;
			main.removeCallbacks(complete);
		}
	}

	@Implementation
	protected void seekTo(int msec) {
		// The position is clamped to 0..duration. Before prepare, duration is -1, so the position
		// becomes 0.
		position = Math.max(0, Math.min(msec, Math.max(duration, 0)));
		if (startedAt >= 0) {
			// While playing, play() restarts the clock from the new position and moves the
			// completion to match.
			play();
		}
	}

	@Implementation
	protected boolean isPlaying() {
		return startedAt >= 0;
	}

	@Implementation
	protected int getDuration() {
		return duration;
	}

	@Implementation
	protected int getCurrentPosition() {
		// While playing, the position is the saved position plus the time elapsed, capped at the
		// duration. For example, 4000 + 1500 ms elapsed gives 5500.
		return startedAt < 0 ? position : (int) Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
	}

	@Implementation
	protected void stopPlayback() {
		main.removeCallbacks(complete);
		uri = null;
		duration = -1;
		position = 0;
		startedAt = -1;
		startWhenPrepared = false;
	}

	private static byte[] read(Uri video) throws IOException {
		InputStream in = new URL(video.toString()).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** The duration in ms from the movie header: version, flags, times, timescale, duration; -1 without one. */
	private static int duration(byte[] file) {
		// The search starts at 4 because a box's 4-byte size comes before its type. The first
		// "mvhd" anywhere in the file is taken.
		for (int i = 4; i + 4 <= file.length; i++) {
			if (file[i] == 'm' && file[i + 1] == 'v' && file[i + 2] == 'h' && file[i + 3] == 'd') {
				// Version 1 headers have 8-byte creation and modification times and an 8-byte
				// duration. The timescale sits 4+4+8+8 = 24 bytes past the type, against 4+4+4+4 =
				// 16 for version 0.
				boolean wide = file[i + 4] == 1;
				int scale = i + (wide ? 24 : 16);
				if (scale + (wide ? 12 : 8) > file.length) {
					return -1;
				}
				long timescale = number(file, scale, 4);
				long units = number(file, scale + 4, wide ? 8 : 4);
				// For example, timescale 600 and 6000 units give 6000 * 1000 / 600 = 10000 ms.
				return timescale == 0 ? -1 : (int) (units * 1000 / timescale);
			}
		}
		return -1;
	}

	private static long number(byte[] bytes, int at, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			// The bytes are read big-endian and unsigned, most significant first.
			value = (value << 8) | (bytes[at + i] & 0xff);
		}
		return value;
	}
}
