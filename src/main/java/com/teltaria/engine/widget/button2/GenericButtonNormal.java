/*
 * Draws a clickable button with a background, an optional icon on the left and one line of text.
 * Width comes from padding, icon and text with a 100px floor, and height defaults to 100px. A
 * dirty flag links the steps: construction, setters and size changes set it, onLayout recomputes
 * icon bounds and the text baseline through layoutContent and clears it, and onDraw draws nothing
 * while it is set. Text colour follows the drawable state through a colour state list, except in
 * edit mode, which uses black text and the default typeface.
 */
package com.teltaria.engine.widget.button2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.res.ColorIds;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.StyleableResources;
import app.res.SurveyEngine;
import app.res.SurveyErrors;
import app.res.SurveyLog;

public class GenericButtonNormal extends View {
	/**
	 * Positions cached by layoutContent and read by onDraw; valid only while dirty is false.
	 */
	private Rect backgroundBounds;
	private Point textPosition;
	private Rect iconBounds;

	private TextPaint textPaint;
	private float textSize;
	private ColorStateList textColors;
	private String text;
	private Drawable icon;

	private int iconWidth;
	private int iconHeight;
	/**
	 * iconSize is the target length of the icon's longer side; iconWidth and iconHeight hold the
	 * scaled result.
	 */
	private int iconSize;
	private int iconSpacing;
	private int iconStartMargin;
	private int textEndPadding;

	/**
	 * Starts true so nothing is drawn until the first layout with a non-zero size.
	 */
	private boolean dirty = true;

	public GenericButtonNormal(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		text = "";

		dirty = true;

		backgroundBounds = new Rect();

		textPosition = new Point();

		iconBounds = new Rect();
		iconWidth = 0;
		iconHeight = 0;

		iconSize = getResources().getDimensionPixelSize(DimenIds.button_icon_size);

		iconSpacing = getResources().getDimensionPixelSize(
						DimenIds.button_icon_spacing);

		iconStartMargin = getResources().getDimensionPixelSize(
						DimenIds.button_icon_start_margin);

		textEndPadding = getResources().getDimensionPixelSize(
						DimenIds.button_text_end_padding);

		setBackgroundDrawable(getResources().getDrawable(
						DrawableIds.generic_button_background));

		// The colour list is loaded only outside edit mode, so textColors stays null there, and
		// every use of it is guarded by the same check.
		if (!isInEditMode()) {
			textColors = getResources().getColorStateList(
							ColorIds.generic_button_text);
		}
		// With COMPLEX_UNIT_PX the value passes through unchanged, so textSize is the dimension
		// already in pixels.
		textSize = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(
										DimenIds.button_text_size),
						getResources().getDisplayMetrics());

		textPaint = new TextPaint();
		if (isInEditMode()) {
			textPaint.setColor(0xff000000);
		} else {
			// White is used when no state in the list matches.
			textPaint.setColor(textColors.getColorForState(
							getDrawableState(), 0xffffffff));
		}
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.DEFAULT);

		if (isInEditMode()) {
			textPaint.setTypeface(Typeface.DEFAULT);
		} else {
			// Falls back to the default typeface if the engine's regular font cannot be loaded.
			try {
				textPaint.setTypeface(SurveyEngine.getInstance(context)
								.getRegularFont());
			} catch (SurveyErrors.SurveyException e) {
				SurveyLog.logSurveyException(
						GenericButtonNormal.class, e);
				textPaint.setTypeface(Typeface.DEFAULT);
			}
		}

		// XML text and icon override the defaults; without attributes the text stays empty and
		// there is no icon.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(
							attrs,
							StyleableResources.GenericButtonNormal);
			if (a.hasValue(StyleableResources.GenericButtonNormal_text)) {
				text = a.getString(StyleableResources.GenericButtonNormal_text);
			}

			if (a.hasValue(StyleableResources.GenericButtonNormal_icon)) {
				icon = a.getDrawable(StyleableResources.GenericButtonNormal_icon);
			}

			a.recycle();

		}
		setClickable(true);
	}

	/**
	 * Adds left padding, icon start margin, icon width plus spacing when there is an icon, text
	 * width, right padding and end padding, then raises the total to at least 100px. Refreshing
	 * the icon size here also updates iconWidth and iconHeight.
	 */
	private int computeDesiredWidth() {
		int width = getPaddingLeft() + iconStartMargin;
		if (hasIcon()) {
			updateIconSize();
			width += iconWidth + Math.round(iconSpacing);
		}
		width += Math.round(textPaint.measureText(text))
						+ getPaddingRight()
						+ textEndPadding;

		if (width < 100) {
			width = 100;
		}
		return width;
	}

	/**
	 * Scales the icon so its longer side equals iconSize, keeping its proportions. Example with
	 * iconSize 48: a 96x48 icon becomes 48x24 (48 / (96/48)); a 32x64 icon uses scale 64/48 and
	 * becomes 24x48; a square icon becomes 48x48.
	 */
	private void updateIconSize() {
		if (!hasIcon()) {
			iconWidth = 0;
			iconHeight = 0;
		} else {
			int width = icon.getIntrinsicWidth();
			int height = icon.getIntrinsicHeight();

			if (width == height)
				iconHeight = iconWidth = Math.round(iconSize);
			else if (width > height) {
				float scaledHeight = height / ((float) width / iconSize);
				iconWidth = Math.round(iconSize);
				iconHeight = Math.round(scaledHeight);
			} else {
				float scale = (float) height / iconSize;
				iconWidth = Math.round(width / scale);
				iconHeight = Math.round(iconSize);
			}
		}
	}

	/**
	 * A zero width or height keeps the view dirty, so onDraw skips it until a real size arrives.
	 */
	private void layoutContent(int width, int height) {
		if (width > 0 && height > 0) {
			int x = getPaddingLeft() + iconStartMargin;
			backgroundBounds.set(0, 0, width, height);

			if (getBackground() != null) {
				getBackground().setBounds(backgroundBounds);
			}

			int y = 0;

			updateIconSize();

			if (hasIcon()) {
				// The icon is centred vertically after the start margin, and the text then starts
				// iconSpacing to its right.
				y = (height - iconHeight) / 2;
				iconBounds.set(x, y, x + iconWidth, y + iconHeight);
				icon.setBounds(iconBounds);
				x += iconWidth + iconSpacing;
			}

			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			float topOffSet = metrics.ascent;
			// Centres the text box vertically; ascent is negative, so y minus ascent is the
			// baseline. Example: height 100, ascent -30 and descent 8 give y = (100-38)/2 = 31 and
			// a baseline of 61.
			y = (height - Math.round(metrics.descent - metrics.ascent)) / 2;

			if (hasIcon()) {
				textPosition.set(x, Math.round(y - topOffSet));
			} else {
				// Without an icon, the text is centred across the full width, ignoring padding and
				// start margin.
				Rect rect = new Rect(0, 0, width, height);
				int textWidth = (int) textPaint.measureText(text);
				textPosition
								.set((rect.width() - textWidth) / 2,
												Math.round(y
																- topOffSet));
			}

			dirty = false;
		} else {
			dirty = true;
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		if (!isInEditMode()) {
			// Picks the colour for the new drawable state so the text changes with the background,
			// then redraws.
			textPaint.setColor(textColors.getColorForState(
							getDrawableState(), 0xffffffff));
		}

		invalidate();
	}

	private boolean hasIcon() {
		return icon != null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing, not even the background, is drawn until layoutContent has run with a non-zero
		// size.
		if (dirty)
			return;

		if (getBackground() != null) {
			getBackground().draw(canvas);
		}

		if (hasIcon()) {
			icon.draw(canvas);
		}

		canvas.drawText(text, textPosition.x, textPosition.y, textPaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
					int bottom) {
		// Recomputes when the bounds changed or something marked the view dirty since the last
		// pass.
		if (changed || dirty) {
			layoutContent(right - left, bottom - top);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width starts from the content and height from a fixed 100px. EXACTLY takes the parent's
		// size, AT_MOST caps the value at the limit, and UNSPECIFIED keeps the computed width and
		// 100.
		int width = computeDesiredWidth();
		int height = 100;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, widthSize);
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(100, heightSize);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Marks the view dirty so the next onLayout recomputes positions for the new size.
		if (w != oldw || h != oldh) {
			dirty = true;
		}
	}

	/**
	 * Both setters change the measured width, so each requests a new layout as well as a redraw.
	 */
	public void setIconDrawable(Drawable icon) {
		this.icon = icon;
		this.dirty = true;
		requestLayout();
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		this.dirty = true;
		requestLayout();
		invalidate();
	}
}
