/*
 * Holds freehand strokes as a list of BezierPath objects. startPath opens a stroke with a move,
 * addPoint extends the last stroke with lines, and finishStroke post-processes that stroke before
 * it is kept. All strokes are drawn with one shared black stroke paint and can be saved to and
 * restored from the path text format.
 */
package app.bezier;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

public class SketchView {

    private float lastX, lastY;
    private boolean simplify = true;
    private boolean smooth = false;
    private Vector<BezierPath> paths = new Vector<>();
    private Paint paint;

    public SketchView() {
        setSize(100, 100);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.5f);
        paint.setColor(0xff000000);
    }

    public void startPath(float x, float y) {
        BezierPath path = new BezierPath();
        path.moveToXY(x, y);
        paths.add(path);
        lastX = x;
        lastY = y;
    }

    public void clear() {
        paths.clear();
        refresh();
    }

    /**
     * Must follow at least one startPath or addPoint, since lastElement throws on an empty list.
     * Simplification runs with epsilon 1.0; smoothing, off by default, uses tolerance 4.0.
     */
    public void finishStroke() {
        BezierPath last = paths.lastElement();

        if (last.size() == 2) {
            float x0 = last.element(0).point.x;
            float y0 = last.element(0).point.y;
            float x1 = last.element(1).point.x;
            float y1 = last.element(1).point.y;

            if ((x0 < x1+10) && (x0 > x1 -10) && (y0 < y1+10) && (y0 > y1 -10)) {
                // nearly a tap: replace it with a short vertical dash at the midpoint
                last.clear();

                float cx;
                float cy;

                // Midpoint of the two ends, e.g. x0 = 3 and x1 = 7 give cx = 5.
                if (x0 > x1) {
                    cx = x1+((x0-x1)/2.0f);
                } else {
                    cx = x0+((x1-x0)/2.0f);
                }

                if (y0 > y1) {
                    cy = y1+((y0-y1)/2.0f);
                } else {
                    cy = y0+((y1-y0)/2.0f);
                }

                last.moveToXY(cx, cy - 2.0f);
                last.lineToXY(cx, cy + 2.0f);
            }
        }

        int count = last.size();
        if (simplify) {
            last = last.simplify(1.0);
        }
        if (smooth) {
            last = last.fitToTolerance(4.0f);
        }

        // The processed result replaces the stored stroke only when its element count changed.
        if (last.size() != count) {
            paths.remove(paths.size() - 1);
            paths.add(last);
        }

        refresh();
    }

    public void addPoint(float x, float y) {
        BezierPath path;

        // Without a prior startPath, the new stroke starts with a line element instead of a move.
        if (paths.size() == 0) {
            path = new BezierPath();
            paths.add(path);
        } else {
            path = paths.lastElement();
        }

        path.lineToXY(x, y);
        lastX = x;
        lastY = y;
    }

    public void draw(Canvas canvas) {
        for (BezierPath path : paths) {
            canvas.drawPath(path.toAndroidPath(), paint);
        }
    }

    public String toPathString() {
        String str = "";
        for (BezierPath path : paths) {
            str += path.toPathString();
        }
        return str;
    }

    /**
     * All strokes come back as a single path; input of four characters or fewer leaves the view
     * empty.
     */
    public void fromPathString(String input) {
        paths.clear();
        if (input.length() > 4) {
            BezierPath path = new BezierPath();
            path.parse(input);
            paths.add(path);
        }
        refresh();
    }

    private void refresh() {
    }

    public void setSize(int width, int height) {
        if (width != 0 && height != 0) {
            refresh();
        }
    }

    public int pathCount() {
        return paths.size();
    }
}
