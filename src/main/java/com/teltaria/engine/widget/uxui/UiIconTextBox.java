package com.teltaria.engine.widget.uxui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltaria.engine.widget.SurveyEngineEditText;

/**
 * Text box with an optional icon on its right side (the layout's drawableRight/drawableEnd).
 * A tap on the icon is reported to the {@link IconBoxRightClickListener} instead of moving the cursor.
 */
public class UiIconTextBox extends SurveyEngineEditText {

	public interface IconBoxRightClickListener {
		void onRightIconClick();
	}

	private Drawable rightIcon;
	private boolean rightIconVisible = true;
	private IconBoxRightClickListener rightClickListener;
	private boolean rightIconPressed = false;

	public UiIconTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		Drawable[] drawables = getCompoundDrawablesRelative();
		this.rightIcon = drawables[2];
		if (this.rightIcon == null) {
			this.rightIcon = getCompoundDrawables()[2];
		}
	}

	public void setOnRightIconClickListener(IconBoxRightClickListener listener) {
		this.rightClickListener = listener;
	}

	public void setRightIconVisible(boolean visible) {
		this.rightIconVisible = visible;
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], visible ? this.rightIcon : null, drawables[3]);
	}

	private boolean isOnRightIcon(MotionEvent event) {
		if (!this.rightIconVisible || this.rightIcon == null) {
			return false;
		}
		int iconLeft = getWidth() - getPaddingRight() - this.rightIcon.getIntrinsicWidth();
		return event.getX() >= iconLeft;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			this.rightIconPressed = isOnRightIcon(event);
			if (this.rightIconPressed) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (this.rightIconPressed) {
				this.rightIconPressed = false;
				if (isOnRightIcon(event) && this.rightClickListener != null) {
					this.rightClickListener.onRightIconClick();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (this.rightIconPressed) {
				this.rightIconPressed = false;
				return true;
			}
			break;
		default:
			if (this.rightIconPressed) {
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
