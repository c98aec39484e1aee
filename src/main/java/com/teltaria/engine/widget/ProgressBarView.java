package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Thin bar showing how far the respondent is through the survey: progress 0..max fills the bar from the left.
 */
public class ProgressBarView extends View {
	private static final int BAR_HEIGHT_DP = 6;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private int progress = 0;
	private int progressMax = 1;

	public ProgressBarView(Context context) {
		super(context);
		this.trackPaint.setColor(Color.argb(64, 128, 128, 128));
		this.fillPaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, this.progressMax));
		invalidate();
	}

	public int getProgress() {
		return this.progress;
	}

	public void setProgressMax(int progressMax) {
		this.progressMax = Math.max(0, progressMax);
		if (this.progress > this.progressMax) {
			this.progress = this.progressMax;
		}
		invalidate();
	}

	public int getProgressMax() {
		return this.progressMax;
	}

	/**
	 * Detaches the bar from its parent so that the next survey can reuse the container.
	 */
	public void release() {
		if (getParent() instanceof android.view.ViewGroup) {
			((android.view.ViewGroup) getParent()).removeView(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (BAR_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f)
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		if (right <= left || bottom <= top) {
			return;
		}
		float radius = (bottom - top) / 2f;
		this.rect.set(left, top, right, bottom);
		canvas.drawRoundRect(this.rect, radius, radius, this.trackPaint);
		if (this.progressMax > 0 && this.progress > 0) {
			float fraction = (float) this.progress / this.progressMax;
			this.rect.set(left, top, left + (right - left) * fraction, bottom);
			canvas.drawRoundRect(this.rect, radius, radius, this.fillPaint);
		}
	}
}
