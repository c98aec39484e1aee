/*
 * A ScrollView that intercepts touches only for mostly-vertical drags, so that horizontal or small
 * gestures reach its children. It also follows focus changes only for text fields. Scrollbars
 * always stay visible and fading edges are turned off.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

/**
 * Default ScrollView widget fix
 */
public class FixedFocusScrollView extends ScrollView {

	private GestureDetector gestureDetector;

	public FixedFocusScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {

		setScrollbarFadingEnabled(false);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		gestureDetector = new GestureDetector(context, new VerticalScrollDetector());
		setFadingEdgeLength(0);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		// Super is called first on every event, so ScrollView keeps its drag state even when its
		// answer is discarded.
		final boolean gestureScrolled = super.onInterceptTouchEvent(event);
		final boolean eventStarted = gestureDetector.onTouchEvent(event);

		// The detector's result is true only when a listener callback consumed the event. Here
		// that mainly means onScroll reporting a vertical drag.
		if (eventStarted) {
			return gestureScrolled;
		} else {
			return false;
		}

	}

	@Override
	public void requestChildFocus(View child, View focused) {

		// Focus moving to any other kind of view does not make the scroll view jump to it.
		if (focused != null && (focused instanceof EditText)) {
			super.requestChildFocus(child, focused);
		};

	}

	class VerticalScrollDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// Just consider vertical scrolling as gesture
			try {
				// For example, distanceY 10 and distanceX 4 gives true, while distanceY 3 and
				// distanceX 5 gives false.
				return Math.abs(distanceY) > Math.abs(distanceX);
			} catch (Exception exception) {
				return false;
			}

		}

	}

}
