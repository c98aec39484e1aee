package com.teltaria.engine.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Text view that shrinks its text size until the text fits into the space it has (the admin header and subtitle).
 * The size given in the layout is the largest size used; the text is never made smaller than {@link #MIN_TEXT_SIZE} sp.
 */
public class AutoResizeTextView extends SurveyEngineTextView {
	private static final float MIN_TEXT_SIZE = 10f;

	private final float maxTextSize;
	private boolean needsResize = true;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.maxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		this.needsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			this.needsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || this.needsResize) {
			int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
			resizeText(width, height);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Fits the current text into the view's current size.
	 */
	public void resizeText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		resizeText(width, height);
	}

	private void resizeText(int width, int height) {
		CharSequence text = getText();
		if (text == null || text.length() == 0 || width <= 0 || height <= 0 || this.maxTextSize <= 0) {
			return;
		}
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE,
				getResources().getDisplayMetrics());
		float size = this.maxTextSize;
		TextPaint paint = new TextPaint(getPaint());
		while (size > minSize && !fits(text, paint, size, width, height)) {
			size = Math.max(minSize, size - 1f);
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		this.needsResize = false;
	}

	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		if (getMaxLines() == 1) {
			return paint.measureText(text, 0, text.length()) <= width
					&& paint.getFontMetricsInt(null) <= height;
		}
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL)
				.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
				.setIncludePad(getIncludeFontPadding())
				.build();
		if (getMaxLines() > 0 && layout.getLineCount() > getMaxLines()) {
			return false;
		}
		return layout.getHeight() <= height;
	}
}
