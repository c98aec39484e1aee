package com.teltaria.engine.widget.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Round floating action button with an icon and a {@link CountBadgeDrawable} counter in its top right corner.
 * The circle is drawn in the normal, pressed or disabled colour according to the button's state.
 */
public class FabButton extends View {
	private static final int SIZE_DP = 56;
	private static final int BADGE_ROOM_DP = 8;

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final CountBadgeDrawable badge;
	private Drawable icon;
	private int colorNormal = Color.rgb(0x33, 0x99, 0xCC);
	private int colorPressed = Color.rgb(0x29, 0x7A, 0xA3);
	private int colorDisabled = Color.GRAY;

	public FabButton(Context context) {
		super(context);
		setClickable(true);
		this.shadowPaint.setColor(Color.argb(60, 0, 0, 0));
		this.badge = new CountBadgeDrawable(context);
		this.badge.setCallback(this);
		this.badge.setHidden(true);
	}

	public void setIcon(int drawableResId) {
		this.icon = drawableResId != 0 ? getContext().getDrawable(drawableResId) : null;
		if (this.icon != null) {
			this.icon.setCallback(this);
			this.icon.setState(getDrawableState());
		}
		layoutIcon();
		invalidate();
	}

	public void setColorNormalResId(int colorResId) {
		this.colorNormal = getContext().getColor(colorResId);
		invalidate();
	}

	public void setColorPressedResId(int colorResId) {
		this.colorPressed = getContext().getColor(colorResId);
		invalidate();
	}

	public void setColorDisabledResId(int colorResId) {
		this.colorDisabled = getContext().getColor(colorResId);
		invalidate();
	}

	public void setBadgeText(String text) {
		this.badge.setText(text);
		invalidate();
	}

	public void setBadgeHidden(boolean hidden) {
		this.badge.setHidden(hidden);
		invalidate();
	}

	private float density() {
		return getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) ((SIZE_DP + BADGE_ROOM_DP) * density() + 0.5f);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.badge.setBounds(0, 0, w, h);
		layoutIcon();
	}

	private float radius() {
		float room = BADGE_ROOM_DP * density();
		return Math.max(0f, (Math.min(getWidth(), getHeight()) - room) / 2f);
	}

	private void layoutIcon() {
		if (this.icon == null || getWidth() == 0) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		int half = (int) (radius() * 0.5f);
		int iw = this.icon.getIntrinsicWidth();
		int ih = this.icon.getIntrinsicHeight();
		if (iw > 0 && ih > 0) {
			// keep the icon's aspect ratio within a square of the circle's radius
			float scale = Math.min((2f * half) / iw, (2f * half) / ih);
			int hw = (int) (iw * scale / 2f);
			int hh = (int) (ih * scale / 2f);
			this.icon.setBounds((int) cx - hw, (int) cy - hh, (int) cx + hw, (int) cy + hh);
		} else {
			this.icon.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		int[] state = getDrawableState();
		this.badge.setState(state);
		if (this.icon != null) {
			this.icon.setState(state);
		}
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == this.badge || who == this.icon || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = radius();
		if (!isEnabled()) {
			this.circlePaint.setColor(this.colorDisabled);
		} else if (isPressed()) {
			this.circlePaint.setColor(this.colorPressed);
		} else {
			this.circlePaint.setColor(this.colorNormal);
		}
		canvas.drawCircle(cx, cy + 2 * density(), radius, this.shadowPaint);
		canvas.drawCircle(cx, cy, radius, this.circlePaint);
		if (this.icon != null) {
			this.icon.draw(canvas);
		}
		this.badge.draw(canvas);
	}
}
