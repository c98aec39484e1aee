package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.CompoundButton;

import app.data.ImageResource;
import app.res.SurveyErrors;
import app.res.SurveyLog;

/**
 * Image answer of a multiple-choice screen: a picture with its label below, toggled on and off by a tap.
 * A checked button is framed. The image is decoded on {@link #loadImage()}, after
 * {@link #setImageResourceBitmap(ImageResource)} named it.
 */
public class ImageToggleButton extends CompoundButton {
	private static final int IMAGE_SIZE_DP = 120;
	private static final int FRAME_DP = 4;

	private ImageResource imageResource;
	private Bitmap image;
	private boolean hideText = false;
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect imageRect = new Rect();
	private final RectF frameRect = new RectF();

	public ImageToggleButton(Context context) {
		super(context, null, 0);
		setButtonDrawable(null);
		setBackground(null);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		setClickable(true);
		this.framePaint.setStyle(Paint.Style.STROKE);
		this.framePaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
		this.framePaint.setStrokeWidth(FRAME_DP * density());
		int pad = (int) (FRAME_DP * 2 * density());
		setPadding(pad, pad + imageSize() + pad, pad, pad);
	}

	private float density() {
		return getResources().getDisplayMetrics().density;
	}

	private int imageSize() {
		return (int) (IMAGE_SIZE_DP * density());
	}

	public void setHideText(boolean hideText) {
		this.hideText = hideText;
		int pad = (int) (FRAME_DP * 2 * density());
		setPadding(pad, pad + imageSize() + (hideText ? 0 : pad), pad, pad);
		requestLayout();
		invalidate();
	}

	public void setImageResourceBitmap(ImageResource imageResource) {
		this.imageResource = imageResource;
	}

	/**
	 * Decodes the image named by {@link #setImageResourceBitmap(ImageResource)} at the button's image size.
	 */
	public void loadImage() {
		if (this.imageResource == null) {
			return;
		}
		recycleImage();
		try {
			this.imageResource.setTargetSize(imageSize(), imageSize());
			this.image = this.imageResource.decodeBitmap();
		} catch (SurveyErrors.SurveyException e) {
			SurveyLog.logSurveyException(ImageToggleButton.class, e);
			this.image = null;
		}
		invalidate();
	}

	private void recycleImage() {
		if (this.image != null) {
			this.image.recycle();
			this.image = null;
		}
	}

	/**
	 * Frees the decoded image.
	 */
	public void release() {
		recycleImage();
		if (this.imageResource != null) {
			this.imageResource.release();
			this.imageResource = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int pad = (int) (FRAME_DP * 2 * density());
		int minWidth = imageSize() + 2 * pad;
		if (getMeasuredWidth() < minWidth && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST
					? Math.min(minWidth, MeasureSpec.getSize(widthMeasureSpec)) : minWidth;
			setMeasuredDimension(width, getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!this.hideText) {
			super.onDraw(canvas);
		}
		int pad = (int) (FRAME_DP * 2 * density());
		int size = Math.min(imageSize(), getWidth() - 2 * pad);
		int left = (getWidth() - size) / 2;
		int top = pad;
		if (this.image != null && !this.image.isRecycled() && this.image.getWidth() > 0 && this.image.getHeight() > 0) {
			float scale = Math.min((float) size / this.image.getWidth(), (float) size / this.image.getHeight());
			int dw = Math.round(this.image.getWidth() * scale);
			int dh = Math.round(this.image.getHeight() * scale);
			int dl = left + (size - dw) / 2;
			int dt = top + (size - dh) / 2;
			this.imageRect.set(dl, dt, dl + dw, dt + dh);
			canvas.drawBitmap(this.image, null, this.imageRect, this.imagePaint);
		}
		if (isChecked()) {
			float inset = this.framePaint.getStrokeWidth() / 2f;
			this.frameRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
			canvas.drawRect(this.frameRect, this.framePaint);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		invalidate();
	}
}
