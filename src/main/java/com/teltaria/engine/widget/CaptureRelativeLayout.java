/*
 * A RelativeLayout that paints an optional bitmap behind its content and reports each layout pass
 * to a listener. It also tracks the largest size it has been given.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CaptureRelativeLayout extends RelativeLayout {

	/**
	 * Updated only in onSizeChanged.
	 */
	int maxWidth = 0;
	int maxHeight = 0;
	private Bitmap capturedBitmap = null;

	public CaptureRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (capturedBitmap != null) {
			// Drawn at the top-left before super.onDraw, so the layout's own drawing goes over it.
			canvas.drawBitmap(capturedBitmap, 0, 0, null);
		};

		super.onDraw(canvas);
	}

	public interface LayoutResizeListener {
		void onResize(int width, int height);
	}

	private LayoutResizeListener layoutResizeListener = null;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		if (layoutResizeListener != null) {
			// The listener runs before the children are laid out, and on every pass, even when
			// changed is false.
			layoutResizeListener.onResize(r - l, b - t);
		};

		super.onLayout(changed, l, t, r, b);
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Remember the largest size seen so far
		if ((maxWidth < w) || (maxHeight < h)) {
			maxWidth = w;
			maxHeight = h;
		};

		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setOnLayoutResizeListener(LayoutResizeListener listener) {
		layoutResizeListener = listener;
	}
	
}
