package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slider of a grid row with one notch per answer: it snaps to the answers 0..max-1 and starts with no value
 * (no thumb) until one is chosen. A validation tint marks an unanswered row.
 */
public class ThemedNotchedSlider extends SeekBar {

	public interface ValueChangedListener {
		void onValueChanged(ThemedNotchedSlider view, int newValue, boolean fromUser);
	}

	private ValueChangedListener valueChangedListener;
	private boolean hasValue = false;
	private int sliderAlpha = 255;
	private int validationAlpha = 0;
	private final Paint notchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint validationPaint = new Paint();

	public ThemedNotchedSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.notchPaint.setColor(Color.GRAY);
		this.validationPaint.setColor(Color.RED);
		updateThumb();
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setHasValue(true);
					if (valueChangedListener != null) {
						valueChangedListener.onValueChanged(ThemedNotchedSlider.this, progress, true);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (!hasValue) {
					setHasValue(true);
					if (valueChangedListener != null) {
						valueChangedListener.onValueChanged(ThemedNotchedSlider.this, getProgress(), true);
					}
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setOnNotchedSliderValueChangedListener(ValueChangedListener listener) {
		this.valueChangedListener = listener;
	}

	/**
	 * @param notches the number of answers; the values run from 0 to notches-1
	 */
	@Override
	public synchronized void setMax(int notches) {
		super.setMax(Math.max(0, notches - 1));
	}

	/**
	 * Selects answer {@code index}; the listener only hears the respondent's changes.
	 */
	public void setSelected(int index) {
		setProgress(index);
		setHasValue(true);
	}

	public int getSelected() {
		return getProgress();
	}

	public boolean hasValue() {
		return this.hasValue;
	}

	/** Removes the answer: the thumb disappears until the next choice. */
	public void clearValue() {
		setProgress(0);
		setHasValue(false);
	}

	public void setSliderAlpha(int alpha) {
		this.sliderAlpha = alpha;
		Drawable progress = getProgressDrawable();
		if (progress != null) {
			progress.mutate().setAlpha(alpha);
		}
		updateThumb();
		invalidate();
	}

	/**
	 * @param alpha 0..255 strength of the red "please answer" tint
	 */
	public void setValidationAlpha(int alpha) {
		this.validationAlpha = alpha;
		invalidate();
	}

	public void resetAlpha() {
		this.validationAlpha = 0;
		setSliderAlpha(255);
	}

	private void setHasValue(boolean hasValue) {
		this.hasValue = hasValue;
		updateThumb();
		invalidate();
	}

	private void updateThumb() {
		Drawable thumb = getThumb();
		if (thumb != null) {
			thumb.mutate().setAlpha(this.hasValue ? this.sliderAlpha : 0);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (this.validationAlpha > 0) {
			this.validationPaint.setAlpha(Math.min(255, this.validationAlpha));
			canvas.drawRect(0, 0, getWidth(), getHeight(), this.validationPaint);
		}
		int notches = getMax() + 1;
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		if (notches > 1 && right > left) {
			float cy = getHeight() / 2f;
			float radius = 3 * getResources().getDisplayMetrics().density;
			this.notchPaint.setAlpha(this.sliderAlpha);
			for (int i = 0; i < notches; i++) {
				float x = left + (right - left) * (i / (float) (notches - 1));
				canvas.drawCircle(x, cy, radius, this.notchPaint);
			}
		}
		super.onDraw(canvas);
	}
}
