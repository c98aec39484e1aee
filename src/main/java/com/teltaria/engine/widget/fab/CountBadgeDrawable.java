/*
 * Paints a filled circle with centered text in the top-right corner of its bounds, used as a count
 * badge. onStateChange records pressed and enabled flags from the drawable state, and draw picks a
 * circle color from them on each paint: pressed wins over disabled, then normal. setHidden stops
 * all painting until it is cleared.
 */
package com.teltaria.engine.widget.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;

/**
 * Draws a counter in a badge style to be eventually used on buttons
 */
public class CountBadgeDrawable extends StateListDrawable
{
	private boolean pressed = false, disabled = false, hidden = false;
	private String text = "...";
	private int colorNormal = Color.parseColor("#D50000");
	private int colorPressed = Color.parseColor("#FF5252");
	private int colorDisabled = Color.GRAY;
	private Paint circlePaint = new Paint();
	private Paint textPaint;
	private int radius;
	private int padding;

	public CountBadgeDrawable(Context context)
	{
		this.circlePaint.setColor(this.colorNormal);
		this.circlePaint.setAntiAlias(true);
		this.circlePaint.setStyle(Paint.Style.FILL);
		// Sizes scale with scaledDensity and truncate to int; at 2.0 the radius is 28 px and the
		// padding 6 px.
		this.radius = (int) (14 * context.getResources().getDisplayMetrics().scaledDensity);
		this.padding = (int) (3 * context.getResources().getDisplayMetrics().scaledDensity);
		int textSize = (int) (14 * context.getResources().getDisplayMetrics().scaledDensity);
		this.textPaint = new Paint();
		this.textPaint.setColor(Color.WHITE);
		this.textPaint.setTypeface(Typeface.DEFAULT);
		this.textPaint.setTextSize(textSize);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(String text)
	{
		this.text = text;
		// Asks the host to redraw so the new text shows.
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (this.hidden == true)
			return;
		Rect bounds = getBounds();
		// Placing the center radius plus padding in from the right and top edges keeps the whole
		// circle inside the bounds with a padding margin.
		int circleX = bounds.right - this.radius - this.padding;
		int circleY = bounds.top + this.radius + this.padding;
		if (this.pressed == true)
			this.circlePaint.setColor(this.colorPressed);
		else
			if (this.disabled == true)
			this.circlePaint.setColor(this.colorDisabled);
		else
			this.circlePaint.setColor(this.colorNormal);
		canvas.drawCircle(circleX, circleY, this.radius, this.circlePaint);
		// Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
		// the glyphs sit vertically centered on circleY.
		int textY = (int) (circleY - ((this.textPaint.descent() + this.textPaint.ascent()) / 2));
		canvas.drawText(this.text, circleX, textY, this.textPaint);
	}

	@Override
	public void setAlpha(int alpha)
	{}

	@Override
	public void setColorFilter(ColorFilter cf)
	{}

	@Override
	public int getOpacity()
	{
		return 0;
	}

	@Override
	protected boolean onStateChange(int[] stateSet)
	{
		this.pressed = false;
		// A state set that lacks state_enabled counts as disabled.
		this.disabled = true;
		for (int state : stateSet)
		{
			if (state == android.R.attr.state_pressed)
				this.pressed = true;
			else
			if (state == android.R.attr.state_enabled)
				this.disabled = false;
		}
		return super.onStateChange(stateSet);
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
}
