package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.dialog.ScaleMath;

/**
 * Button that shows only an icon, centred and scaled to a percentage of the button's height, optionally rotated
 * (e.g. the camera's shutter button follows the device orientation).
 */
public class IconButton extends View {
	private Drawable icon;
	private int iconScalePercent = 100;
	private float iconRotation = 0f;

	public IconButton(Context context) {
		super(context);
		setClickable(true);
		setFocusable(true);
	}

	public void setIconDrawable(int drawableResId) {
		if (this.icon != null) {
			this.icon.setCallback(null);
		}
		this.icon = drawableResId != 0 ? getContext().getDrawable(drawableResId) : null;
		if (this.icon != null) {
			this.icon.setCallback(this);
			this.icon.setState(getDrawableState());
		}
		fitIcon(getWidth(), getHeight());
		invalidate();
	}

	/**
	 * @param percent the icon's height as a percentage of the button's height
	 */
	public void setIconScaleHeight(int percent) {
		this.iconScalePercent = percent;
		fitIcon(getWidth(), getHeight());
		invalidate();
	}

	public void setIconRotation(float degrees) {
		this.iconRotation = degrees;
		invalidate();
	}

	private void fitIcon(int width, int height) {
		if (width <= 0 || height <= 0 || this.icon == null) {
			return;
		}
		int iw = this.icon.getIntrinsicWidth();
		int ih = this.icon.getIntrinsicHeight();
		int targetHeight = ScaleMath.percentOf(height, this.iconScalePercent);
		int drawWidth;
		int drawHeight;
		if (iw > 0 && ih > 0) {
			drawHeight = targetHeight;
			drawWidth = (int) ((long) iw * targetHeight / ih);
			if (drawWidth > width) {
				drawWidth = width;
				drawHeight = (int) ((long) ih * width / iw);
			}
		} else {
			drawWidth = Math.min(width, targetHeight);
			drawHeight = targetHeight;
		}
		int left = (width - drawWidth) / 2;
		int top = (height - drawHeight) / 2;
		this.icon.setBounds(left, top, left + drawWidth, top + drawHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitIcon(w, h);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (this.icon != null) {
			this.icon.setState(getDrawableState());
		}
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == this.icon || super.verifyDrawable(who);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1f : 0.4f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.icon == null) {
			return;
		}
		canvas.save();
		canvas.rotate(this.iconRotation, getWidth() / 2f, getHeight() / 2f);
		this.icon.draw(canvas);
		canvas.restore();
	}
}
