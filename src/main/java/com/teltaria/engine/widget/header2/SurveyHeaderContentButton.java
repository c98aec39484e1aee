/*
 * Draws one of two icons in a clickable view, picked by narrowNavigation: the narrow icon sits at
 * the left edge, and the wide one is inset from the left by the same margin as from the top. Both
 * drawables come from styled attributes and both receive every drawable-state change, but only the
 * active one gets bounds in layoutDrawable and is drawn. Bounds are set when the size changes and
 * again when setNarrowNavigation switches modes.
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

public class SurveyHeaderContentButton extends View
{

    private Drawable narrowDrawable = null;
    private Drawable wideDrawable = null;
    /**
     * False by default, so the wide icon is drawn until setNarrowNavigation(true).
     */
    private boolean narrowNavigation = false;

    public SurveyHeaderContentButton(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        TypedArray atrs = context.obtainStyledAttributes(attributes, StyleableResources.CONTENT_BUTTON);
        narrowDrawable = atrs.getDrawable(StyleableResources.CONTENT_BUTTON_NARROW_ICON);
        wideDrawable = atrs.getDrawable(StyleableResources.CONTENT_BUTTON_WIDE_ICON);
        atrs.recycle();
        refreshDrawableState();
        setClickable(true);
    }

    private void layoutDrawable(int width, int height)
    {
        if (width > 0 && height > 0)
        {
            if (narrowNavigation)
            {
                if(narrowDrawable != null)
                {
                    ScaleMath.Dimensions is = ScaleMath.scaleDimensions(narrowDrawable.getIntrinsicWidth(), narrowDrawable.getIntrinsicHeight(), ScaleMath.percentOf(height, 70));
                    int y_offset = ((height - is.height) / 2);
                    // Left-aligned at x 0 and vertically centred; with height 100 and a scaled
                    // height of 70 the top is 15.
                    narrowDrawable.setBounds(0, y_offset, is.width, is.height + y_offset);
                }
            }
            else
            {
                if(wideDrawable != null)
                {
                    ScaleMath.Dimensions is = ScaleMath.scaleDimensions(wideDrawable.getIntrinsicWidth(), wideDrawable.getIntrinsicHeight(), ScaleMath.percentOf(height, 70));
                    // Uses the height, not the width, so the left inset equals the top inset:
                    // height 100 and scaled height 70 give 15 for both.
                    int x_offset = ((height - is.height) / 2);
                    int y_offset = ((height - is.height) / 2);
                    wideDrawable.setBounds(x_offset, y_offset, is.width + x_offset, is.height + y_offset);
                }
            }
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        int[] drawableState = getDrawableState();
        if(narrowDrawable != null)narrowDrawable.setState(drawableState);
        // Both are updated, so the inactive icon already has the right state when the mode
        // switches.
        if(wideDrawable != null)wideDrawable.setState(drawableState);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (narrowNavigation)
        {
            if(narrowDrawable != null)narrowDrawable.draw(canvas);
        }
        else
        {
            if(wideDrawable != null)wideDrawable.draw(canvas);
        }
    }

    public void setNarrowNavigation(boolean narrow)
    {
        narrowNavigation = narrow;
        // Needed because the newly active drawable may never have had bounds set; before the first
        // layout getWidth and getHeight are 0 and layoutDrawable does nothing, leaving
        // onSizeChanged to do it.
        relayout();
        invalidate();
    }

    private void relayout()
    {
        layoutDrawable(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int old_width, int old_height)
    {
        layoutDrawable(width, height);
    }
}
