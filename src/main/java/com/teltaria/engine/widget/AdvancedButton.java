/*
 * A button that still reports taps while disabled. When enabled, touch handling is unchanged. When
 * disabled, a down followed by an up calls the optional listener instead of a normal click.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AdvancedButton extends SurveyEngineButton {

	/**
	 * Records a down seen while disabled, so that only a full down-up pair counts as a tap.
	 */
	boolean pressed = false;

	public AdvancedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnDisabledClickListener {
		void onDisabledClick();
	}

	public OnDisabledClickListener disabledClickListener = null;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (isEnabled()) {
			return super.onTouchEvent(event);
		};

		// Returning true on down is what makes the view receive the matching up.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			pressed = true;
			return true;

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			
			// An up with no recorded down, for example after the button became disabled mid-press,
			// falls through to the default handling.
			if (pressed) {
				pressed = false;
				if (disabledClickListener != null) {
					disabledClickListener.onDisabledClick();
				};

				return true;
			} else return super.onTouchEvent(event);

		} else {
			return super.onTouchEvent(event);
		}
	}

	public void setOnDisabledClickListener(OnDisabledClickListener listener) {
		disabledClickListener = listener;
	}
}
