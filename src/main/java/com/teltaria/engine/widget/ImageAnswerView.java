package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * One picture of an image answer row: the bitmap is scaled to fit with its aspect ratio kept, and the
 * selected picture is framed.
 */
public class ImageAnswerView extends View {
	private static final int FRAME_DP = 3;

	private Bitmap image;
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect destRect = new Rect();
	private final RectF frameRect = new RectF();

	public ImageAnswerView(Context context) {
		super(context);
		setClickable(true);
		this.framePaint.setStyle(Paint.Style.STROKE);
		this.framePaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
		this.framePaint.setStrokeWidth(FRAME_DP * getResources().getDisplayMetrics().density);
	}

	public void setImage(Bitmap bitmap) {
		this.image = bitmap;
		requestLayout();
		invalidate();
	}

	/**
	 * Frees the bitmap; the view shows nothing afterwards.
	 */
	public void recycle() {
		if (this.image != null) {
			this.image.recycle();
			this.image = null;
		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = this.image != null ? this.image.getWidth() : 0;
		int height = this.image != null ? this.image.getHeight() : 0;
		int measuredWidth = resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int measuredHeight;
		if (width > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// keep the picture's aspect ratio in the width that was given
			int innerWidth = measuredWidth - getPaddingLeft() - getPaddingRight();
			measuredHeight = resolveSize((int) ((long) height * innerWidth / width) + getPaddingTop() + getPaddingBottom(),
					heightMeasureSpec);
		} else {
			measuredHeight = resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		Bitmap bitmap = this.image;
		if (bitmap != null && !bitmap.isRecycled() && width > 0 && height > 0
				&& bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			int dw = Math.round(bitmap.getWidth() * scale);
			int dh = Math.round(bitmap.getHeight() * scale);
			int left = getPaddingLeft() + (width - dw) / 2;
			int top = getPaddingTop() + (height - dh) / 2;
			this.destRect.set(left, top, left + dw, top + dh);
			canvas.drawBitmap(bitmap, null, this.destRect, this.imagePaint);
		}
		if (isSelected()) {
			float inset = this.framePaint.getStrokeWidth() / 2f;
			this.frameRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
			canvas.drawRect(this.frameRect, this.framePaint);
		}
	}
}
