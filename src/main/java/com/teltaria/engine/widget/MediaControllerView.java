package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Play/pause, seek bar with times, and full-screen button laid over the bottom of a video or audio player.
 * It is added to the anchor view given by {@link #setAnchorView(ViewGroup)} and stays there (the audio screen);
 * {@link #show(int)} shows it again for a while after it was hidden (a tap on a video). It drives the player
 * through {@link MediaPlayerControl}.
 */
public class MediaControllerView extends FrameLayout {
	private static final int DEFAULT_TIMEOUT = 3000;
	private static final int SEEK_MAX = 1000;

	public interface MediaPlayerControl {
		void start();

		void pause();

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
	}

	private MediaPlayerControl player;
	private ViewGroup anchor;
	private boolean showing = false;
	private boolean dragging = false;
	private boolean timed = false;
	private final ImageButton pauseButton;
	private final ImageButton fullScreenButton;
	private final SeekBar progress;
	private final TextView endTime;
	private final TextView currentTime;

	private final Runnable fadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable showProgress = new Runnable() {
		@Override
		public void run() {
			int pos = setProgress();
			if (!dragging && showing && player != null && player.isPlaying()) {
				postDelayed(showProgress, 1000 - (pos % 1000));
			}
		}
	};

	public MediaControllerView(Context context) {
		super(context);
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		this.pauseButton = new ImageButton(context);
		this.pauseButton.setBackground(null);
		this.pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doPauseResume();
				showAgain(DEFAULT_TIMEOUT);
			}
		});
		bar.addView(this.pauseButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		this.currentTime = new TextView(context);
		this.currentTime.setTextColor(Color.WHITE);
		bar.addView(this.currentTime, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		this.progress = new SeekBar(context);
		this.progress.setMax(SEEK_MAX);
		this.progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				showAgain(3600000);
				dragging = true;
				removeCallbacks(showProgress);
			}

			@Override
			public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				if (player == null || !fromUser) {
					return;
				}
				long duration = player.getDuration();
				int newPosition = (int) ((duration * value) / SEEK_MAX);
				player.seekTo(newPosition);
				currentTime.setText(stringForTime(newPosition));
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				dragging = false;
				setProgress();
				updatePausePlay();
				showAgain(DEFAULT_TIMEOUT);
				post(showProgress);
			}
		});
		bar.addView(this.progress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		this.endTime = new TextView(context);
		this.endTime.setTextColor(Color.WHITE);
		bar.addView(this.endTime, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		this.fullScreenButton = new ImageButton(context);
		this.fullScreenButton.setBackground(null);
		this.fullScreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player != null) {
					player.toggleFullScreen();
				}
				updateFullScreen();
				show(DEFAULT_TIMEOUT);
			}
		});
		bar.addView(this.fullScreenButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		updatePausePlay();
		updateFullScreen();
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		updatePausePlay();
		updateFullScreen();
	}

	/**
	 * Puts the controller over the bottom of {@code view}; null takes it away.
	 */
	public void setAnchorView(ViewGroup view) {
		if (this.anchor == view) {
			return;
		}
		removeCallbacks(this.showProgress);
		removeCallbacks(this.fadeOut);
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		this.anchor = view;
		this.showing = false;
		this.timed = false;
		if (view != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			view.addView(this, params);
			this.showing = true;
			setVisibility(VISIBLE);
			setProgress();
		}
	}

	public void setFullScreenVisible(boolean visible) {
		this.fullScreenButton.setVisibility(visible ? VISIBLE : GONE);
	}

	public boolean isShowing() {
		return this.showing;
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/**
	 * Shows the controller for {@code timeout} ms (0 = until {@link #hide()}).
	 */
	public void show(int timeout) {
		if (this.anchor == null) {
			return;
		}
		if (!this.showing) {
			setProgress();
			setVisibility(VISIBLE);
			this.showing = true;
		}
		bringToFront();
		updatePausePlay();
		updateFullScreen();
		post(this.showProgress);
		removeCallbacks(this.fadeOut);
		this.timed = timeout != 0;
		if (timeout != 0) {
			postDelayed(this.fadeOut, timeout);
		}
	}

	private void showAgain(int timeout) {
		show(this.timed ? timeout : 0);
	}

	public void hide() {
		removeCallbacks(this.showProgress);
		removeCallbacks(this.fadeOut);
		if (this.showing) {
			setVisibility(GONE);
		}
		this.showing = false;
	}

	private static String stringForTime(int timeMs) {
		int totalSeconds = Math.max(0, timeMs) / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	private int setProgress() {
		if (this.player == null || this.dragging) {
			return 0;
		}
		int position = this.player.getCurrentPosition();
		int duration = this.player.getDuration();
		if (duration > 0) {
			this.progress.setProgress((int) (SEEK_MAX * (long) position / duration));
		}
		this.progress.setSecondaryProgress(this.player.getBufferPercentage() * (SEEK_MAX / 100));
		this.endTime.setText(stringForTime(duration));
		this.currentTime.setText(stringForTime(position));
		return position;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		showAgain(DEFAULT_TIMEOUT);
		return true;
	}

	public void updatePausePlay() {
		boolean playing = this.player != null && this.player.isPlaying();
		this.pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		this.pauseButton.setEnabled(this.player != null && (!playing || this.player.canPause()));
	}

	public void updateFullScreen() {
		boolean fullScreen = this.player != null && this.player.isFullScreen();
		this.fullScreenButton.setImageResource(fullScreen ? android.R.drawable.ic_menu_close_clear_cancel
				: android.R.drawable.ic_menu_zoom);
	}

	private void doPauseResume() {
		if (this.player == null) {
			return;
		}
		if (this.player.isPlaying()) {
			this.player.pause();
		} else {
			this.player.start();
		}
		updatePausePlay();
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.pauseButton.setEnabled(enabled);
		this.progress.setEnabled(enabled && this.player != null && this.player.canSeekForward());
		this.fullScreenButton.setEnabled(enabled);
		super.setEnabled(enabled);
	}
}
