package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import app.ui.DimensionUtils;
import app.ui.ThemeManager;

/**
 * Question text of a survey screen: its text size and colour come from the survey's theme (as in
 * ThemedAnswerTextView). In the "linked border" screen layout the text is framed by a border in the text colour,
 * so that question and answers read as one block.
 */
public class ThemedTextView extends SurveyEngineTextView {
	private int textSizeRes;
	private boolean linkedBorderMode = false;
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF borderRect = new RectF();

	public ThemedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		if (attrs != null) {
			this.textSizeRes = findAttributeResource(attrs, android.R.attr.textSize);
		}
		if (isInEditMode())
			return;
		applyTextSize();
		setTextColor(ThemeManager.getPalette(context).normalTextColor());
	}

	private int findAttributeResource(AttributeSet attrs, int attribute) {
		int count = attrs.getAttributeCount();
		for (int i = 0; i < count; i++) {
			if (attrs.getAttributeNameResource(i) == attribute)
				return attrs.getAttributeResourceValue(i, 0);
		}
		return 0;
	}

	private void applyTextSize() {
		int textSize = ThemeManager.getPalette(getContext()).resolveTextSize(this.textSizeRes);
		if (textSize != 0 && this.textSizeRes != textSize) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.toPixels(getContext(), textSize));
		}
	}

	/**
	 * Turns the frame around the text on or off (used by the linked-border screen layout).
	 */
	public void setLinkedBorderMode(boolean linkedBorderMode) {
		if (this.linkedBorderMode == linkedBorderMode)
			return;
		this.linkedBorderMode = linkedBorderMode;
		invalidate();
	}

	public boolean isLinkedBorderMode() {
		return this.linkedBorderMode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!this.linkedBorderMode)
			return;
		float inset = this.borderPaint.getStrokeWidth() / 2f;
		int scrollY = getScrollY();
		this.borderRect.set(inset, scrollY + inset, getWidth() - inset, scrollY + getHeight() - inset);
		this.borderPaint.setColor(getCurrentTextColor());
		float radius = 4 * getResources().getDisplayMetrics().density;
		canvas.drawRoundRect(this.borderRect, radius, radius, this.borderPaint);
	}
}
