/*
 * Draws a GPS status panel: a rounded background, an icon showing the lock state, and four
 * labelled readouts for latitude, longitude, altitude and accuracy joined to a small box on the
 * icon by dashed lines. All geometry scales with the width. onMeasure picks the width and gets the
 * height from measureHeight, onLayout runs layoutElements to fill the shared rectangles, points,
 * path and text sizes, and onDraw only reads them. updateFix and reset change the texts and lock
 * state, while startAnimator and stopAnimator run a 50 ms ticker that pulses the overlay for no or
 * partial lock. Until a non-zero layout, notReady limits onDraw to the background.
 */
package com.teltaria.engine.widget.location2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.res.SurveyErrors;
import app.res.DrawableIds;
import app.res.SurveyEngine;
import app.res.SurveyLog;
import app.res.ColorIds;

import location.GpsFix;

public class LocationDisplayView extends View
{

    /**
     * Chooses the icon set in onDraw; only FullLock draws a single icon without the pulsing
     * overlay.
     */
    public enum LockState
    {
        NoLock, PartLock, FullLock
    }

    private LockState lockState;
    private Drawable baseIcon;
    private Drawable noLockIcon;
    private Drawable partLockIcon;
    private Drawable fullLockIcon;
    private ShapeDrawable background;
    private TextPaint labelPaint;
    private TextPaint valuePaint;
    private Paint redPaint;

    private Rect backgroundRect;
    private Rect iconRect;
    private Rect boxRect;
    private Point latitudeLabelPoint;
    private Point longitudeLabelPoint;
    private Point altitudeLabelPoint;
    private Point accuracyLabelPoint;
    private Point latitudeValuePoint;
    private Point longitudeValuePoint;
    private Point altitudeValuePoint;
    private Point accuracyValuePoint;
    private Path path;
    private Paint dashPaint;

    private String latitudeText, longitudeText, altitudeText, accuracyText;
    private GpsFix gpsFix;

    /**
     * notReady is true until layoutElements sees a positive width and height, and becomes true
     * again if it sees zero. needsLayout is set in the constructor and onSizeChanged and nothing
     * in this class clears it, so onLayout relayouts on every pass.
     */
    private boolean needsLayout, notReady;
    private int animationFrame;
    /**
     * Overlay alpha per animation frame, rising by 28 from 0 to 252; the repeated end values make
     * the pulse dwell at fully hidden and fully shown.
     */
    private int[] alphaSteps;
    private int animationStep;

    private Runnable animationTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // Bounces animationFrame between 0 and 11, the valid indexes of alphaSteps: 0, 1, up
            // to 11, then back down to 0. A full pulse is therefore 22 ticks, about 1.1 s at 50 ms
            // each.
            if (animationFrame == 0)
            {
                animationStep = 1;
            } else if (animationFrame == 11)
            {
                animationStep = -1;
            }
            animationFrame += animationStep;
            // Reposts itself, so the loop runs until stopAnimator removes the callback.
            postDelayed(animationTicker, 50);
            invalidate();
        }
    };

    public LocationDisplayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        lockState = LockState.NoLock;
        latitudeText = "0.0";
        longitudeText = "0.0";
        altitudeText = "0 meters";
        accuracyText = "0.0 meters";
        needsLayout = true;
        notReady = true;
        animationFrame = 0;
        alphaSteps = new int[]{0, 0, 28, 56, 84, 112, 140, 168, 196, 224, 252, 252};
        animationStep = 1;
        // initResources must run before any measure or layout, since it creates the paints,
        // rectangles, points and path those methods fill in.
        initResources(context);
    }

    private void layoutElements(int w, int h)
    {
        if (w > 0 && h > 0)
        {
            notReady = false;
            backgroundRect.set(0, 0, w, h);
            // Everything is laid out in hundredths of the width. At w 300, scale is 3, iconLeft 9
            // and iconWidth 102, so iconRect is (9, 5, 111, 102); the icon's bottom is iconWidth,
            // not top plus width.
            float scale = (float) w / 100;
            int iconLeft = (int) Math.floor(3 * scale);
            int iconWidth = (int) Math.floor(34 * scale);
            iconRect.set(iconLeft, 5, iconLeft + iconWidth, iconWidth);
            float iconScale = (float) iconWidth / 100;
            // The box is placed in hundredths of the icon: with iconWidth 102, iconScale is 1.02,
            // giving boxLeft 58 + 9 = 67, boxTop 31 and boxSize 20.
            int boxLeft = ((int) Math.floor((57.5f) * (iconScale))) + iconLeft;
            int boxTop = (int) Math.floor((30.5f) * (iconScale));
            int boxSize = (int) Math.floor(20.0f * iconScale);
            boxRect.set(boxLeft, boxTop, boxLeft + boxSize, boxTop + boxSize);

            int t1width = (int) Math.floor(30 * scale);
            // Divides before multiplying: a label width of 90 gives 90 / 8 * 7 = 77, not 78.75.
            int t2width = t1width / 8 * 7;
            // The longest label and a 13-character sample value set the two sizes, which is why
            // updateFix cuts longer values.
            float sz1 = fitTextSize("Longitude", labelPaint, t1width);
            float sz2 = fitTextSize("000.000000000", valuePaint, t2width);
            labelPaint.setTextSize(sz1);
            valuePaint.setTextSize(sz2);

            float sz1ascent = labelPaint.getFontMetrics().ascent;
            float sz1descent = labelPaint.getFontMetrics().descent;
            float sz2leading = valuePaint.getFontMetrics().leading;
            float sz2ascent = valuePaint.getFontMetrics().ascent;
            int xpad = (int) Math.floor(9 * scale);

            Rect t1Dims = new Rect();
            labelPaint.getTextBounds("Latitude", 0, "Latitude".length(), t1Dims);
            int lxpos = w - xpad - t1Dims.width();
            // Baselines sit at minus the ascent so text tops reach the top edge; the latitude
            // label's right edge is xpad (9% of the width) in from the right.
            latitudeLabelPoint.set(lxpos, Math.round(-sz1ascent));
            latitudeValuePoint.x = latitudeLabelPoint.x;
            // Each value baseline drops from its label's baseline by the label's descent plus the
            // value font's ascent and leading, putting the value directly under its label.
            latitudeValuePoint.y = latitudeLabelPoint.y + Math.round(-sz2ascent + sz1descent + sz2leading);

            t1Dims = new Rect();
            labelPaint.getTextBounds("Longitude", 0, "Longitude".length(), t1Dims);
            // Lower labels step left by a further 4%, 20% and 45% of the width, and down to 3/7,
            // 6/7 and 5/4 of iconWidth below the icon top, so the four labels run diagonally down
            // and to the left. At w 300 the vertical offsets are 42, 84 and 127 px.
            lxpos = w - (xpad + (int) Math.floor(4.0f * scale)) - (t1Dims.left + t1Dims.width());
            int lypos = (int) Math.floor(3 * (iconWidth / 7));
            lypos += iconRect.top + Math.round(-sz1ascent);
            longitudeLabelPoint.set(lxpos, lypos);
            longitudeValuePoint.x = longitudeLabelPoint.x;
            longitudeValuePoint.y = longitudeLabelPoint.y + Math.round(-sz2ascent + sz1descent + sz2leading);

            t1Dims = new Rect();
            labelPaint.getTextBounds("Altitude", 0, "Altitude".length(), t1Dims);
            lxpos = w - (xpad + (int) Math.floor(20.0f * scale)) - (t1Dims.left + t1Dims.width());
            lypos = (int) Math.floor(6 * (iconWidth / 7));
            lypos += iconRect.top + Math.round(-sz1ascent);
            altitudeLabelPoint.set(lxpos, lypos);
            altitudeValuePoint.x = altitudeLabelPoint.x;
            altitudeValuePoint.y = altitudeLabelPoint.y + Math.round(-sz2ascent + sz1descent + sz2leading);

            t1Dims = new Rect();
            int t1Width;
            labelPaint.getTextBounds("Accuracy", 0, "Accuracy".length(), t1Dims);
            t1Width = t1Dims.left + t1Dims.width();
            lxpos = w - (xpad + (int) Math.floor(45.0f * scale)) - t1Width;
            lypos = (int) Math.floor(iconWidth + (iconWidth / 4));
            lypos += iconRect.top + Math.round(-sz1ascent);
            accuracyLabelPoint.set(lxpos, lypos);
            accuracyValuePoint.x = accuracyLabelPoint.x;
            accuracyValuePoint.y = accuracyLabelPoint.y + Math.round(-sz2ascent + sz1descent + sz2leading);

            // Dashed connector lines from the icon box to each label
            int dashWidth = (int) Math.floor(1 * scale);
            // At w 300 dashWidth is 3. The four segments start at the box's top-right corner, the
            // middle of its right side, its bottom-right corner and its bottom centre. They end
            // just left of the latitude, longitude and altitude labels and above the middle of the
            // accuracy label.
            path.reset();
            path.moveTo(boxRect.right + (dashWidth * 2), boxRect.top);
            path.lineTo(latitudeLabelPoint.x - (dashWidth * 2), latitudeLabelPoint.y);
            path.moveTo(boxRect.right + dashWidth, boxRect.top + (boxRect.height() / 2));
            path.lineTo(longitudeLabelPoint.x - (dashWidth), longitudeLabelPoint.y);
            path.moveTo(boxRect.right, boxRect.bottom);
            path.lineTo(altitudeLabelPoint.x - (dashWidth * 2), altitudeLabelPoint.y - Math.round(sz1descent));
            path.moveTo(boxRect.left + (boxRect.width() / 2), boxRect.bottom + (dashWidth * 2));
            path.lineTo(accuracyLabelPoint.x + (t1Width / 2), accuracyLabelPoint.y - (Math.round(sz2leading + sz1descent + -sz2ascent)) - dashWidth);
        } else
        {
            // onDraw then draws only the background.
            notReady = true;
        }
    }

    // Finds the text size at which the text just fits the given width, starting from 30.
    private float fitTextSize(String text, Paint paint, int width)
    {
        // Steps one point at a time from 30. Growing stops at the first size whose text is at
        // least as wide as the limit and backs off by one; shrinking stops at the first size that
        // fits. The paint is left at the last size tried, so callers must set the returned size
        // themselves.
        float fontSize = 30.0f;
        paint.setTextSize(fontSize);
        float measuredTextWidth = paint.measureText(text);
        if (measuredTextWidth < width)
        {
            while (measuredTextWidth < width)
            {
                ++fontSize;
                paint.setTextSize(fontSize);
                measuredTextWidth = paint.measureText(text);
            }
            --fontSize;
        } else if (measuredTextWidth > width)
        {
            while (measuredTextWidth > width)
            {
                --fontSize;
                paint.setTextSize(fontSize);
                measuredTextWidth = paint.measureText(text);
            }
        }
        return fontSize;
    }

    private void initResources(Context context)
    {
        gpsFix = GpsFix.getInstance();
        baseIcon = context.getResources().getDrawable(DrawableIds.BASE_ICON);
        noLockIcon = context.getResources().getDrawable(DrawableIds.NO_LOCK_ICON);
        partLockIcon = context.getResources().getDrawable(DrawableIds.PART_LOCK_ICON);
        fullLockIcon = context.getResources().getDrawable(DrawableIds.FULL_LOCK_ICON);
        float[] radii = new float[]{6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f};
        RoundRectShape roundRect = new RoundRectShape(radii, null, null);
        background = new ShapeDrawable(roundRect);
        background.getPaint().setColor(context.getResources().getColor(ColorIds.BACKGROUND));

        labelPaint = new TextPaint();
        // In the layout editor a system bold face is used instead of the engine's fonts; if the
        // engine throws, the error is logged and the paint keeps its default typeface.
        if (isInEditMode())
        {
            labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        } else
        {
            try
            {
                labelPaint.setTypeface(SurveyEngine.getInstance(context).getBoldFont());

            } catch (SurveyErrors.SurveyException se)
            {
                SurveyLog.logSurveyException(LocationDisplayView.class, se);
            }
        }
        labelPaint.setColor(context.getResources().getColor(ColorIds.TEXT));
        labelPaint.setAntiAlias(true);

        valuePaint = new TextPaint();
        if (isInEditMode())
        {
            valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        } else
        {
            try
            {
                valuePaint.setTypeface(SurveyEngine.getInstance(context).getRegularFont());
            } catch (SurveyErrors.SurveyException se)
            {
                SurveyLog.logSurveyException(LocationDisplayView.class, se);
            }
        }
        valuePaint.setColor(context.getResources().getColor(ColorIds.TEXT));
        valuePaint.setAntiAlias(true);

        dashPaint = new Paint();
        dashPaint.setColor(context.getResources().getColor(ColorIds.TEXT));
        dashPaint.setStyle(Paint.Style.STROKE);
        try
        {
            // 2.5 density-independent pixels; any failure reading display metrics falls back to 3
            // px.
            dashPaint.setStrokeWidth(2.5f * context.getResources().getDisplayMetrics().density);
        } catch (Exception e)
        {
            SurveyLog.logException(LocationDisplayView.class, e);
            dashPaint.setStrokeWidth(3.0f);
        }
        dashPaint.setAntiAlias(true);
        // 10 px dashes with 10 px gaps.
        DashPathEffect pEffect = new DashPathEffect(new float[]{10f, 10f, 10f, 10f}, 0f);
        dashPaint.setPathEffect(pEffect);

        redPaint = new Paint();
        redPaint.setColor(0xFFFF0000);
        redPaint.setStyle(Paint.Style.STROKE);

        // Created once and mutated by layoutElements, so onDraw allocates nothing.
        backgroundRect = new Rect();
        iconRect = new Rect();
        boxRect = new Rect();
        latitudeLabelPoint = new Point();
        longitudeLabelPoint = new Point();
        altitudeLabelPoint = new Point();
        accuracyLabelPoint = new Point();
        latitudeValuePoint = new Point();
        longitudeValuePoint = new Point();
        altitudeValuePoint = new Point();
        accuracyValuePoint = new Point();
        path = new Path();
    }

    private int measureHeight(int w)
    {
        // Repeats the width-based sizing of layoutElements so measuring and layout agree; like
        // layoutElements, it leaves the text sizes set on both paints.
        float scale = (float) w / 100;
        int iconWidth = (int) Math.floor(34 * scale);
        int iconLeft = (int) Math.floor(3 * scale);
        int tw1height = (int) Math.floor(30 * scale);
        int tw2height = tw1height / 8 * 7;
        float tw1size = fitTextSize("Longitude", labelPaint, tw1height);
        float tw2size = fitTextSize("000.000000000", valuePaint, tw2height);
        labelPaint.setTextSize(tw1size);
        valuePaint.setTextSize(tw2size);

        float g_sz1ascent = labelPaint.getFontMetrics().ascent;
        float g_sz1descent = labelPaint.getFontMetrics().descent;
        float g_sz2leading = valuePaint.getFontMetrics().leading;
        float g_sz2ascent = valuePaint.getFontMetrics().ascent;
        float g_sz2descent = valuePaint.getFontMetrics().descent;

        // Height is the accuracy label's baseline (its offset below the icon, the icon top of 5
        // and the label ascent), plus one value-line step, the value descent and 5 px of bottom
        // padding.
        int h = (int) Math.floor(iconWidth + (iconWidth / 4)) + 5 + Math.round(-g_sz1ascent);
        h += Math.round(-g_sz2ascent + g_sz1descent + g_sz2leading);
        h += Math.round(g_sz2descent) + 5;
        return h;
    }

    //PUBLIC METHODS
    public void reset()
    {
        // Same defaults as the constructor; reset does not touch the animator, which keeps
        // running.
        latitudeText = "0.0";
        longitudeText = "0.0";
        altitudeText = "0 meters";
        accuracyText = "0.0 meters";
        lockState = LockState.NoLock;
        invalidate();
    }

    public void updateFix(GpsFix gpsFix, LockState lockState)
    {
        this.gpsFix = gpsFix;
        // Coordinate strings longer than 13 characters are cut to 12, matching the 13-character
        // sample used for the value text size: "-122.419415503" (14) becomes "-122.4194155", while
        // a 13-character string is kept.
        latitudeText = String.valueOf(gpsFix.getLatitude());
        if (latitudeText.length() > 13)
            latitudeText = latitudeText.substring(0, 12);
        longitudeText = String.valueOf(gpsFix.getLongitude());
        if (longitudeText.length() > 13)
            longitudeText = longitudeText.substring(0, 12);
        // Altitude is rounded to whole metres; accuracy keeps its full decimal text.
        altitudeText = String.valueOf(Math.round(gpsFix.getAltitude())) + " meters";
        accuracyText = String.valueOf(gpsFix.getAccuracy()) + " meters";
        this.lockState = lockState;
        invalidate();
    }

    public void startAnimator()
    {
        SurveyLog.logDebug(LocationDisplayView.class, "Starting animator");
        // Restarting at frame 0 makes the first tick set the step to +1.
        animationFrame = 0;
        postDelayed(animationTicker, 50);
    }

    public void stopAnimator()
    {
        SurveyLog.logDebug(LocationDisplayView.class, "Stopping animator");
        // Removing the pending callback ends the self-reposting loop; the frame returns to 0,
        // whose alpha is 0.
        removeCallbacks(animationTicker);
        animationFrame = 0;
    }

    //DRAWING, LAYOUT AND SIZING
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Bounds are applied on each draw from backgroundRect, which is empty until the first
        // layout.
        background.setBounds(backgroundRect);
        background.draw(canvas);
        if (notReady)
        {
            return;
        }
        if (lockState == LockState.NoLock)
        {
            baseIcon.setBounds(iconRect);
            baseIcon.draw(canvas);
            noLockIcon.setBounds(iconRect);
            // With the animator stopped, frame 0 gives alpha 0, leaving only the base icon
            // visible.
            noLockIcon.setAlpha(alphaSteps[animationFrame]);
            noLockIcon.draw(canvas);
        } else if (lockState == LockState.PartLock)
        {
            baseIcon.setBounds(iconRect);
            baseIcon.draw(canvas);
            partLockIcon.setBounds(iconRect);
            partLockIcon.setAlpha(alphaSteps[animationFrame]);
            partLockIcon.draw(canvas);
        } else
        {
            fullLockIcon.setBounds(iconRect);
            fullLockIcon.draw(canvas);
        }
        canvas.drawPath(path, dashPaint);
        canvas.drawText("Latitude", latitudeLabelPoint.x, latitudeLabelPoint.y, labelPaint);
        canvas.drawText("Longitude", longitudeLabelPoint.x, longitudeLabelPoint.y, labelPaint);
        canvas.drawText("Altitude", altitudeLabelPoint.x, altitudeLabelPoint.y, labelPaint);
        canvas.drawText("Accuracy", accuracyLabelPoint.x, accuracyLabelPoint.y, labelPaint);

        canvas.drawText(latitudeText, latitudeValuePoint.x, latitudeValuePoint.y, valuePaint);
        canvas.drawText(longitudeText, longitudeValuePoint.x, longitudeValuePoint.y, valuePaint);
        canvas.drawText(altitudeText, altitudeValuePoint.x, altitudeValuePoint.y, valuePaint);
        canvas.drawText(accuracyText, accuracyValuePoint.x, accuracyValuePoint.y, valuePaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Elements are laid out before the superclass call, using this view's own width and
        // height.
        if (changed || needsLayout)
        {
            layoutElements(right - left, bottom - top);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth;
        int measuredHeight;
        if (widthMode == MeasureSpec.EXACTLY)
        {
            measuredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST)
        {
            // Width defaults to 100 px when unconstrained and is capped at 100 under AT_MOST.
            measuredWidth = Math.min(100, widthSize);
        } else
        {
            measuredWidth = 100;
        }
        if (heightMode == MeasureSpec.EXACTLY)
        {
            measuredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST)
        {
            // In both non-exact modes the height is derived from the chosen width, so the panel
            // keeps its proportions.
            measuredHeight = measureHeight(measuredWidth);
        } else
        {
            measuredHeight = measureHeight(measuredWidth);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Flags a relayout so onLayout recomputes positions even if it reports no change.
        if (w != oldw || h != oldh)
        {
            needsLayout = true;
        }
    }

}
