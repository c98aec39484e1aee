package com.teltaria.engine.widget.media2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import app.data.TemporaryBitmap;
import app.res.SurveyErrors;
import app.res.SurveyLog;

/**
 * Shows the photo that was taken, scaled to fit the preview area with its aspect ratio kept.
 */
public class PhotoPreview extends View {
	private TemporaryBitmap photo;
	private Bitmap displayBitmap;
	private int fitWidth = 0;
	private int fitHeight = 0;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect destRect = new Rect();

	public PhotoPreview(Context context) {
		super(context);
	}

	/**
	 * Sets the size the preview has to fit into; the displayed bitmap is decoded for this size.
	 */
	public void fitToSize(int width, int height) {
		if (width == this.fitWidth && height == this.fitHeight) {
			return;
		}
		this.fitWidth = width;
		this.fitHeight = height;
		decodeBitmap();
		requestLayout();
		invalidate();
	}

	public void setPhoto(TemporaryBitmap photo) {
		this.photo = photo;
		decodeBitmap();
		invalidate();
	}

	public TemporaryBitmap getPhoto() {
		return this.photo;
	}

	public void clearPhoto() {
		this.photo = null;
		recycleBitmap();
		invalidate();
	}

	public boolean hasPhoto() {
		return this.photo != null;
	}

	/**
	 * @return true when the photo is wider than high
	 */
	public boolean isLandscape() {
		if (this.photo == null) {
			return false;
		}
		try {
			return this.photo.getWidth() > this.photo.getHeight();
		} catch (SurveyErrors.SurveyException e) {
			SurveyLog.logSurveyException(PhotoPreview.class, e);
			return false;
		}
	}

	private void recycleBitmap() {
		if (this.displayBitmap != null) {
			this.displayBitmap.recycle();
			this.displayBitmap = null;
		}
	}

	private void decodeBitmap() {
		recycleBitmap();
		if (this.photo == null) {
			return;
		}
		int maxWidth = this.fitWidth > 0 ? this.fitWidth : getWidth();
		int maxHeight = this.fitHeight > 0 ? this.fitHeight : getHeight();
		if (maxWidth <= 0 || maxHeight <= 0) {
			maxWidth = getResources().getDisplayMetrics().widthPixels;
			maxHeight = getResources().getDisplayMetrics().heightPixels;
		}
		try {
			this.displayBitmap = this.photo.decodeSampled(maxWidth, maxHeight);
		} catch (SurveyErrors.SurveyException e) {
			SurveyLog.logSurveyException(PhotoPreview.class, e);
			this.displayBitmap = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = this.fitWidth > 0 ? this.fitWidth : getSuggestedMinimumWidth();
		int height = this.fitHeight > 0 ? this.fitHeight : getSuggestedMinimumHeight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycleBitmap();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.displayBitmap == null && this.photo != null) {
			decodeBitmap();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = this.displayBitmap;
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		if (width <= 0 || height <= 0 || bw <= 0 || bh <= 0) {
			return;
		}
		float scale = Math.min((float) width / bw, (float) height / bh);
		int dw = Math.round(bw * scale);
		int dh = Math.round(bh * scale);
		int left = (width - dw) / 2;
		int top = (height - dh) / 2;
		this.destRect.set(left, top, left + dw, top + dh);
		canvas.drawBitmap(bitmap, null, this.destRect, this.bitmapPaint);
	}
}
