/*
 * Draws up to two icons, a speak icon and a required icon, in the left padding of a themed text
 * view, stacked with the required one on top. contentPadding keeps the padding callers asked for,
 * while the padding actually applied is widened whenever an icon is shown. layoutContent
 * recomputes both the real padding and the icon rectangles, and runs after every visibility or
 * padding change. onMeasure grows the height so the stacked icons fit, and onDraw paints them over
 * the text.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.res.DimenIds;
import app.res.DrawableIds;

public class TTSQuestionTextView extends ThemedTextView {

	private Drawable speakIcon;
	private boolean speakVisible = false;
	private Rect speakBounds;
	private int speakIconSize;
	private int iconMargin = 1;
	private Rect requiredBounds;
	private boolean requiredVisible = false;
	private Drawable requiredIcon;
	private int requiredIconSize, requiredMargin = 1;
	private Rect contentPadding;

	public TTSQuestionTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	// icons sit in the left padding, the required icon above the speak icon
	private void layoutContent() {
		int leftSpace = 0;

		// With any icon shown, the caller's left padding is replaced, not added to: margin 1 and
		// icon size 48 give 1 + 48 + 1 = 50 pixels.
		if (this.speakVisible || this.requiredVisible) {
			leftSpace = this.iconMargin
					+ (this.speakIconSize + this.iconMargin);
		} else {
			leftSpace = this.contentPadding.left;
		}
		
		if(this.requiredVisible) {
			int reqTop = this.contentPadding.top;
			
			// With top padding 10, size 48 and margin 1, the required icon spans 10..58 and the
			// speak icon starts below it, spanning 59..107.
			reqTop += this.requiredIconSize + this.requiredMargin;
			
			this.requiredBounds.set(this.requiredMargin, this.contentPadding.top, this.requiredMargin + this.requiredIconSize, this.requiredIconSize + this.contentPadding.top);

			if(this.speakVisible) {
				this.speakBounds.set(this.iconMargin, reqTop, this.iconMargin + this.speakIconSize, reqTop + this.speakIconSize);	
			}
		} else {
			if(this.speakVisible) {
				this.speakBounds.set(this.iconMargin, this.contentPadding.top, this.iconMargin + this.speakIconSize, this.contentPadding.top + this.speakIconSize);
			}
		}

		this.setPaddingInternal(leftSpace, this.contentPadding.top,
				this.contentPadding.right, this.contentPadding.bottom);
	}

	@Override
	public int getPaddingLeft() {
		// Reports the caller's left padding rather than the widened one. During the superclass
		// constructor contentPadding is still null, so the real value is returned.
		if (this.contentPadding != null)
			return this.contentPadding.left;

		return super.getPaddingLeft();
	}

	/**
	 * Calls the superclass directly so the computed padding does not go through the setPadding
	 * override and overwrite contentPadding.
	 */
	private void setPaddingInternal(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(this.speakVisible && this.speakIcon != null) {
			int scrollY = getScrollY();
			// When scrolled, only the part of the icon at or below its top plus scrollY is drawn,
			// and once scrollY reaches the icon's bottom it is skipped.
			if (scrollY == 0) {
				this.speakIcon.setBounds(this.speakBounds);
				this.speakIcon.draw(canvas);
			} else if (scrollY < this.speakBounds.bottom) {
				canvas.save();
				canvas.clipRect(this.speakBounds.left, this.speakBounds.top + scrollY, this.speakBounds.right, this.speakBounds.bottom);
				this.speakIcon.setBounds(this.speakBounds);
				this.speakIcon.draw(canvas);
				canvas.restore();
			}
		}
		
		if(this.requiredVisible && this.requiredIcon != null) {
			int scrollY = getScrollY();
			if (scrollY == 0) {
				this.requiredIcon.setBounds(this.requiredBounds);
				this.requiredIcon.draw(canvas);
			} else if (scrollY < this.requiredBounds.bottom) {
				canvas.save();
				canvas.clipRect(this.requiredBounds.left, this.requiredBounds.top + scrollY, this.requiredBounds.right, this.requiredBounds.bottom);
				this.requiredIcon.setBounds(this.requiredBounds);
				this.requiredIcon.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (this.speakVisible || this.requiredVisible) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			// test if the height covers the icons
			int needed = 0;
			
			// Both icons need 48 + 1 + 48 = 97 pixels at the default size and margin. A measured
			// height whose content area is shorter is raised to that plus vertical padding unless
			// the height is EXACTLY, and capped at the AT_MOST limit.
			if (this.speakVisible && this.requiredVisible) {
				needed = this.requiredIconSize + this.iconMargin + this.speakIconSize;
			} else if (this.speakVisible) {
				needed = this.speakIconSize;
			} else if (this.requiredVisible) {
				needed = this.requiredIconSize;
			}
			
			if (height - (this.contentPadding.top + this.contentPadding.bottom) < needed) {
				int heightMode = MeasureSpec.getMode(heightMeasureSpec);
				int heightSize = MeasureSpec.getSize(heightMeasureSpec);

				if (heightMode != MeasureSpec.EXACTLY) {
					height = needed + (this.contentPadding.top + this.contentPadding.bottom);

					if (heightMode == MeasureSpec.AT_MOST
							&& height > heightSize)
						height = heightSize;

					setMeasuredDimension(width, height);
				}
			}
		}
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		if (this.contentPadding != null) {
			this.contentPadding.set(left, top, right, bottom);
			this.layoutContent();
		} else {
			setPaddingInternal(left, top, right, bottom);
		}
	}

	public void setSpeakVisible(boolean speakVisible) {
		this.speakVisible = speakVisible;
		this.layoutContent();
		this.invalidate();
		// forceLayout only marks this view for remeasuring on the next layout pass; it does not
		// itself request one.
		forceLayout();
	}

	public void setmRequiredVisible(boolean requiredVisible) {
		this.requiredVisible = requiredVisible;
		this.layoutContent();
		this.invalidate();
		forceLayout();
	}

	public TTSQuestionTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.speakIcon = context.getResources().getDrawable(
				DrawableIds.speakIcon);
		this.speakIconSize = context
				.getResources()
				.getDimensionPixelSize(
						DimenIds.questionIconSize);
		this.speakBounds = new Rect();
		this.speakBounds.set(this.iconMargin, 0, this.iconMargin + this.speakIconSize, this.speakIconSize + this.iconMargin);
		
		this.requiredIcon = context.getResources().getDrawable(
				DrawableIds.requiredIcon);
		this.requiredIconSize = context
				.getResources()
				.getDimensionPixelSize(
						DimenIds.questionIconSize);
		this.requiredBounds = new Rect();
		this.requiredBounds.set(this.requiredMargin, 0, this.requiredMargin + this.requiredIconSize, this.requiredIconSize + this.requiredMargin);
		
		this.contentPadding = new Rect();
		// Captured after the superclass constructor, so padding from XML or the style becomes the
		// caller padding that layoutContent widens.
		this.contentPadding.set(super.getPaddingLeft(),
				super.getPaddingTop(), super.getPaddingRight(),
				super.getPaddingBottom());

		this.layoutContent();
	}
}
