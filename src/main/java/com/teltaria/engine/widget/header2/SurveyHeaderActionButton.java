/*
 * Shows one icon in a clickable view. The icon is read from styled attributes when the view is
 * built, then sized to 70% of the height and centred each time the size changes. It receives the
 * view's drawable state on every change and is drawn in onDraw. setLocked only switches
 * clickability.
 */
package com.teltaria.engine.widget.header2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.res.StyleableResources;

import app.dialog.ScaleMath;

public class SurveyHeaderActionButton extends View
{
    private Drawable icon = null;

    public SurveyHeaderActionButton(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        TypedArray atrs = context.obtainStyledAttributes(attributes, StyleableResources.ACTION_BUTTON);
        icon = atrs.getDrawable(StyleableResources.ACTION_BUTTON_ICON);
        atrs.recycle();
        // Triggers drawableStateChanged so the icon starts with the view's current state.
        refreshDrawableState();
        setClickable(true);
    }

    // Scales the icon to 70% of the view height and centres it.
    private void fitIcon(int width, int height)
    {
        // Skipped while the view has no size; onSizeChanged calls again once it does.
        if(width > 0 && height > 0 && icon != null)
        {
            ScaleMath.Dimensions iconDimensions = ScaleMath.scaleDimensions(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), ScaleMath.percentOf(height, 70));
            // For a 70 by 70 scaled icon in a 200 by 100 view, the offsets are 65 and 15.
            int x_offset = ((width - iconDimensions.width) / 2);
            int y_offset = ((height - iconDimensions.height) / 2);
            icon.setBounds(x_offset, y_offset, iconDimensions.width + x_offset, iconDimensions.height + y_offset);
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        int[] drawableState = getDrawableState();
        if(icon != null)icon.setState(drawableState);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(icon != null)icon.draw(canvas);
    }

    public void setLocked(boolean locked)
    {
        if(locked)setClickable(false);
        else setClickable(true);
    }

    @Override
    protected void onSizeChanged(int width, int height, int old_width, int old_height)
    {
        fitIcon(width, height);
    }

}
