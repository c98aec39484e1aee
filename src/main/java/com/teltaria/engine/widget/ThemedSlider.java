package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Continuous slider of the scale-slider screen (a SeekBar). The screen pulses the slider's alpha to ask for an
 * answer; the listener hears only the respondent's changes.
 */
public class ThemedSlider extends SeekBar {

	public interface ValueChangedListener {
		void onValueChanged(int value);
	}

	private ValueChangedListener valueChangedListener;

	public ThemedSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && valueChangedListener != null) {
					valueChangedListener.onValueChanged(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setOnValueChangedListener(ValueChangedListener listener) {
		this.valueChangedListener = listener;
	}

	/**
	 * @param alpha 0..255, applied to the track and the thumb
	 */
	public void setSliderAlpha(int alpha) {
		Drawable progress = getProgressDrawable();
		if (progress != null) {
			progress.mutate().setAlpha(alpha);
		}
		Drawable thumb = getThumb();
		if (thumb != null) {
			thumb.mutate().setAlpha(alpha);
		}
		invalidate();
	}

	/**
	 * Drops the listener before the screen goes away.
	 */
	public void release() {
		this.valueChangedListener = null;
		setOnSeekBarChangeListener(null);
	}
}
