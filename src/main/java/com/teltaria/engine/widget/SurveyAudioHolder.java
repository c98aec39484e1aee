package com.teltaria.engine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import video.player.VideoPlayerController;

/**
 * Holds the player controls of the audio screen: it is as wide as it is allowed to be and as high as the
 * controller's bar.
 */
public class SurveyAudioHolder extends FrameLayout {
	private VideoPlayerController audioController;

	public SurveyAudioHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAudioController(VideoPlayerController audioController) {
		this.audioController = audioController;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (this.audioController == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		this.audioController.measureView(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = this.audioController.getViewHeight() + getPaddingTop() + getPaddingBottom();
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(resolveSize(height, heightMeasureSpec), MeasureSpec.EXACTLY));
	}
}
