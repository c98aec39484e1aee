/*
 * Stores a 2D path as a list of move, line and cubic-curve elements, and converts it to and from a
 * compact text form and an Android Path. simplify runs the Ramer–Douglas–Peucker scheme over
 * element end points and returns a new path of straight lines. fitToTolerance fits cubic curves to
 * the end points by least squares along end tangents, using Newton reparameterization and
 * recursive splitting at the worst point. Every mutator goes through moveTo, lineTo or curveTo,
 * which drop an element identical to the one added just before. Both algorithms build new
 * BezierPath objects and join partial results with appendPath.
 */
package app.bezier;

import android.graphics.Path;

import java.util.Vector;

public class BezierPath {

    /**
     * Mutable 2D point; sameAs compares coordinates with exact float equality, so values that
     * differ only by rounding do not match.
     */
    public static class Point2 {
        public float x, y;

        public Point2(float tx, float ty) {
            x = tx;
            y = ty;
        }

        public Point2 copy() {
            return new Point2(x, y);
        }

        public boolean sameAs(Point2 a) {
            return a.x == x && a.y == y;
        }
    }

    public enum ElementType {
        MoveToBezierPathElement,
        LineToBezierPathElement,
        CurveToBezierPathElement,
        ClosePathBezierPathElement,
    }

    /**
     * One path element: point is the end point, and controls are the two cubic control points,
     * which stay at (0,0) for move and line elements, so matches still compares them.
     */
    public static class PathElement {
        public ElementType type = ElementType.ClosePathBezierPathElement;
        public Point2 point = new Point2(0.0f, 0.0f);
        public Point2[] controls = new Point2[]{new Point2(0.0f, 0.0f), new Point2(0.0f, 0.0f)};

        public boolean matches(PathElement e) {
            return (type == e.type &&
                        point.sameAs(e.point) &&
                        controls[0].sameAs(e.controls[0]) &&
                        controls[1].sameAs(e.controls[1])
                   );
        }

        public PathElement(ElementType t, Point2 p) {
            type = t;
            point = p;
        }

        public PathElement(ElementType t, Point2 p, Point2 c1, Point2 c2) {
            type = t;
            point = p;
            controls[0] = c1;
            controls[1] = c2;
        }

        public PathElement() {
            controls = new Point2[] {
                new Point2(0.0f, 0.0f),
                new Point2(0.0f, 0.0f)
            };
        }

        /**
         * Shallow copy: the new element shares the same Point2 objects, so element() and pointAt()
         * hand out the stored points themselves, and changing their fields changes this path.
         */
        public PathElement copy() {
            return new PathElement(type, point, controls[0], controls[1]);
        }
    }

    /**
     * Result of findMaxError: error is a squared distance and index is an absolute element index.
     */
    private class Extremum {
        float error;
        int index;

        public Extremum(float err, int idx) {
           error = err;
           index = idx;
        }
    }

    /**
     * Run of elements where start is the first index and count is how many, so the last index is
     * start + count - 1.
     */
    static public class Range {
        public int start;
        public int count;

        static public Range of(int start, int count) {
            Range r = new Range();
            r.start = start;
            r.count = count;
            return r;
        }
    }

    /**
     * Most recently added element, used by moveTo, lineTo and curveTo to drop an exact repeat.
     */
    private PathElement last = null;

    private Vector<PathElement> elements = new Vector<>();

    public void moveToXY(float x, float y) {
        moveTo(new Point2(x, y));
    }

    public Point2 pointAt(int index) {
        return element(index).point;
    }

    public void clear() {
        elements.clear();
    }

    public void inheritFrom(BezierPath other) {

    }

    public void curveToXY(float x, float y, float x1, float y1, float x2, float y2) {
        curveTo(new Point2(x, y), new Point2(x1, y1), new Point2(x2, y2));
    }

    PathElement element(int i) {
        return elements.get(i).copy();
    }

    public int size() {
        return elements.size();
    }

    public void lineToXY(float x, float y) {
        lineTo(new Point2(x, y));
    }

    /**
     * One Newton step toward the parameter whose curve point is closest to point. With q(u) the
     * cubic built from element 0's point and element 1's controls and end, it solves f(u) = (q -
     * point)·q' = 0 via u - f/f', where f' = (q - point)·q'' + q'·q'. Each derivative curve's
     * control points are n times the differences of neighbouring control points.
     */
    private static float refineParameter(BezierPath curve, Point2 point, float param) {
        BezierPath.PathElement e0 = curve.element(0);
        BezierPath.PathElement e1 = curve.element(1);

        Point2 non_zero[]  = new Point2[]{e0.point, e1.controls[0], e1.controls[1], e1.point};
        int n = 3;
        Point2 q = deCasteljau(n, non_zero, param);

        // control points of the first and second derivative curves (Newton-Raphson step)
        Point2 backDerivation[] = new Point2[n];
        for (int i = 0; i < n; ++i) {
            Point2 p1 = non_zero[i+1];
            Point2 p0 = non_zero[i];
            backDerivation[i] = new Point2((p1.x - p0.x) * n, (p1.y - p0.y) * n);
        }
        Point2  derivative1 = deCasteljau(n - 1, backDerivation, param);

        // The first derivative has three control points, so the second derivative takes two
        // differences scaled by 2 and is a line evaluated at degree 1.
        n = 2;
        Point2 backDerivation2[] = new Point2[n];
        for (int i = 0; i < n; ++i) {
            Point2 p1 = backDerivation[i+1];
            Point2 p0 = backDerivation[i];
            backDerivation2[i] = new Point2((p1.x - p0.x) * n, (p1.y - p0.y) * n);
        }
        Point2  derivative2 = deCasteljau(n - 1, backDerivation2, param);

        Point2 diff = VectorMath.subtract(q, point);
        float c = VectorMath.dot(diff, derivative1);
        float d = VectorMath.dot(diff, derivative2) + VectorMath.dot(derivative1, derivative1);

        return param - c/d;
    }

    /**
     * Evaluates the single cubic of a two-element path (a move then a curve), as built by fitCurve
     * or fitSegment.
     */
    private static Point2 evaluateCurve(int deg, BezierPath curve, float param) {
        BezierPath.PathElement e0 = curve.element(0);
        BezierPath.PathElement e1 = curve.element(1);

        Point2 non_zero[]  = new Point2[]{e0.point, e1.controls[0], e1.controls[1], e1.point};
        return deCasteljau(deg, non_zero, param);
    }

    /**
     * Cubic Bernstein weights; for any u the four sum to 1, e.g. u = 0.5 gives 0.125, 0.375,
     * 0.375, 0.125.
     */
    private static float weight0(float u) {
        return (float) Math.pow(1.0f - u, 3.0);
    }

    private static float weight1(float u) {
        return 3.0f * u * (float) Math.pow(1.0f - u, 2.0);
    }

    private static float weight2(float u) {
        return 3.0f * (float) Math.pow(u, 2.0) * (1.0f - u);
    }

    private static float weight3(float u) {
        return (float) Math.pow(u, 3.0);
    }

    /**
     * Direction at an interior point, averaged from a-b and b-c so it points toward earlier
     * points; at must have a neighbour on each side. fitRecursive uses it as the shared tangent
     * where it splits.
     */
    private Point2 tangentAt(int at) {
        Point2 a = pointAt(at - 1);
        Point2 b = pointAt(at);
        Point2 c = pointAt(at + 1);

        Point2 ab = VectorMath.subtract(a, b);
        Point2 bc = VectorMath.subtract(b, c);

        return VectorMath.normalize(new Point2((ab.x + bc.x) / 2.0f,(ab.y + bc.y) / 2.0f));
    }

    /**
     * Unit vector from element at toward at + 1; fitToTolerance uses it at index 0 as the start
     * tangent.
     */
    private Point2 forwardTangentAt(int at) {
        Point2 a = pointAt(at + 1);
        Point2 b = pointAt(at);

        Point2 ba = VectorMath.subtract(a, b);
        return VectorMath.normalize(ba);
    }

    /**
     * Unit vector from element at back toward at - 1, so the end tangent points into the path,
     * matching how fitCurve adds it to the end point.
     */
    private Point2 backwardTangentAt(int at) {
        Point2 a = pointAt(at - 1);
        Point2 b = pointAt(at);

        Point2 ab = VectorMath.subtract(a, b);

        return VectorMath.normalize(ab);
    }

    /**
     * Evaluates a Bezier curve of degree deg by repeated linear interpolation on copies, so
     * controls are untouched; after deg levels res[0] holds the curve point. For deg 1 with
     * (0,0),(10,0) and u = 0.25 it yields (2.5,0).
     */
    private static Point2 deCasteljau(int deg, Point2[] controls, float u) {
        Point2 res[] = new Point2[deg + 1];
        for (int i = 0; i <= deg; ++i) {
            res[i] = controls[i].copy();
        }

        for (int level = 1; level <=deg; ++level) {
            for (int each = 0; each <= deg - level; ++each) {
                Point2 p0 = res[each], p1 = res[each + 1];
                p0.x = (1 - u) * p0.x + u * p1.x;
                p0.y = (1 - u) * p0.y + u * p1.y;
            }
        }

        return res[0];
    }

    /**
     * Determinant of the 2x2 matrix with columns u and v, used for Cramer's rule in fitCurve.
     */
    private static float cross(float[] u, float[] v) {
        return u[0] * v[1] - u[1] * v[0];
    }

    /**
     * Least-squares fit of one cubic from pointAt(start) to pointAt(last) whose inner controls lie
     * along tan0 and tan1 at unknown distances alpha0 and alpha1. The tangents are scaled by the
     * middle Bernstein weights and summed into a 2x2 normal system c0/c1. Its right side x comes
     * from each point's residual against the curve with controls on the end points. The system is
     * solved by Cramer's rule. param must hold among.count values in the same order as the points.
     */
    private BezierPath fitCurve(Range among, Vector<Float> param, Point2 tan0, Point2 tan1) {
        Point2[] a0 = new Point2[among.count], a1 = new Point2[among.count];
        for (int i = 0; i < among.count; ++i) {
            a0[i] = VectorMath.withLength(tan0, weight1(param.get(i)));
            a1[i] = VectorMath.withLength(tan1, weight2(param.get(i)));
        }

        float[] c0 = new float[2], c1 = new float[2], x = new float[2];
        Point2 c = new Point2(0, 0);
        Point2 p0 = pointAt(among.start), p1 = pointAt(among.start + among.count - 1);

        for (int i = 0; i < among.count; ++i) {
            c0[0] += VectorMath.dot(a0[i], a0[i]);
            c0[1] += VectorMath.dot(a0[i], a1[i]);
            c1[0] += VectorMath.dot(a0[i], a1[i]);
            c1[1] += VectorMath.dot(a1[i], a1[i]);

            Point2 suffix = pointAt(among.start + i);
            Point2 prefix = VectorMath.add(VectorMath.scale(p0, weight0(param.get(i))),
                            VectorMath.add(
                                VectorMath.scale(p0, weight1(param.get(i))),
                                VectorMath.add(
                                    VectorMath.scale(p1, weight2(param.get(i))),
                                                VectorMath.scale(p1, weight3(param.get(i))))));

            Point2 grab = VectorMath.subtract(suffix, prefix);

            x[0] += VectorMath.dot(grab, a0[i]);
            x[1] += VectorMath.dot(grab, a1[i]);
        }

        float det_c0_c1 = cross(c0, c1);
        float det_c0_x = cross(c0, x);
        float det_x_c1 = cross(x, c1);

        float alpha0 = 0.0f, alpha1 = 0.0f;
        // A singular system leaves both distances at 0, which the next check sends to the
        // fallback.
        if (det_c0_c1 != 0.0f) {
            alpha0 = det_x_c1 / det_c0_c1;
            alpha1 = det_c0_x / det_c0_c1;
        }

        // Distances below a millionth of the chord, or negative ones, would put controls on or
        // behind the end points, so the one-third-chord fallback is used instead.
        float maxDist = VectorMath.distance(p0, p1) * 0.000001f;
        if (alpha0 < maxDist || alpha1 < maxDist) {
            return fitSegment(among, tan0, tan1);
        }

        Point2 c0control = VectorMath.add(VectorMath.withLength(tan0, alpha0), p0);
        Point2 c1control = VectorMath.add(VectorMath.withLength(tan1, alpha1), p1);

        BezierPath ret = new BezierPath();
        ret.inheritFrom(this);
        ret.moveTo(p0);
        ret.curveTo(p1, c0control, c1control);

        return ret;
    }

    /**
     * Cubic between the range's end points whose controls sit one third of the chord along each
     * tangent; ends (0,0) and (9,0) put both controls 3 units out.
     */
    private BezierPath fitSegment(Range what, Point2 controlTangent0, Point2 controlTangent1) {
        BezierPath ret = new BezierPath();
        ret.inheritFrom(this);
        float distance = VectorMath.distance(pointAt(what.start + what.count - 1), pointAt(what.start)) / 3.0f;

        ret.moveTo(pointAt(what.start));
        ret.curveTo(pointAt(what.start + what.count - 1), VectorMath.add(pointAt(what.start), VectorMath.withLength(controlTangent0, distance)), VectorMath.add(pointAt(what.start + what.count - 1), VectorMath.withLength(controlTangent1, distance)));

        return ret;
    }

    /**
     * Fits cubics to the range's points until the curve passes within tolerance of every interior
     * point, comparing tolerance against squared distances from findMaxError. Two points get
     * fitSegment directly. Otherwise the chord-length fit is tried first. If its error is under
     * tolerance squared, up to four Newton reparameterizations follow. Failing those, the range is
     * split at the worst point, and both halves are fitted recursively and joined.
     */
    private BezierPath fitRecursive(Range amongWhat, Point2 controlTangent0, Point2 controlTangent1, float tolerance) {
        if (amongWhat.count == 2) {
            return fitSegment(amongWhat, controlTangent0, controlTangent1);
        }

        Vector<Float> param = chordLengthParams(amongWhat);
        BezierPath current = fitCurve(amongWhat, param, controlTangent0, controlTangent1);

        Extremum extreme = findMaxError(current, amongWhat, param, 0);
        if (extreme.error < tolerance) {
            return current;
        }
        final int n_max_iterations = 4;
        int splitAt = extreme.index;
        if (extreme.error < tolerance * tolerance) {
            for (int i = 0; i < n_max_iterations; ++i) {
                param = reparameterize(param, amongWhat, current);
                current = fitCurve(amongWhat, param, controlTangent0, controlTangent1);
                extreme = findMaxError(current, amongWhat, param, splitAt);
                splitAt = extreme.index;
                if (extreme.error < tolerance) {
                    return current;
                }
            }
        }

        // Both halves share the split point: start 0, count 10 and splitAt 4 give ranges (0,5) and
        // (4,6). The second half starts with the negated tangent, so it points forward.
        Point2 controlTangentCenter = tangentAt(splitAt);

        Range firstRange = Range.of(amongWhat.start, splitAt - amongWhat.start + 1);
        Range secondRange = Range.of(splitAt, amongWhat.start + amongWhat.count - splitAt);

        BezierPath first = fitRecursive(firstRange, controlTangent0, controlTangentCenter, tolerance);
        BezierPath second = fitRecursive(secondRange, VectorMath.negate(controlTangentCenter), controlTangent1, tolerance);

        // appendPath drops the second half's opening move because it repeats the split point.
        first.appendPath(second);

        return first;
    }

    /**
     * A move equal to the last added element (same type, point and controls) is ignored, as in
     * lineTo and curveTo.
     */
    public void moveTo(Point2 p) {
        PathElement elem = new PathElement(ElementType.MoveToBezierPathElement, p);

        if (last != null && elem.matches(last)) {
            return;
        }

        elements.add(elem);
        last = elem;
    }

    /**
     * Applies one Newton step per point against the fitted curve path, keeping index i of params
     * aligned with point over.start + i.
     */
    Vector<Float> reparameterize(Vector<Float> params, Range over, BezierPath path) {
        Vector<Float> ret = new Vector<>() ;

        for (int i = 0; i < over.count; ++i) {
            ret.add(refineParameter(path, pointAt(over.start + i), params.get(i)));
        }

        return ret;
    }

    /**
     * Ramer–Douglas–Peucker over the element end points. The interior point farthest from the line
     * through the first and last points decides the result: if it is closer than epsilon, only
     * those two are kept as a move and a line; otherwise the path is split there and both halves
     * are simplified. Paths of two or fewer elements come back as this same object, not a copy.
     */
    public BezierPath simplify(double epsilon) {
        if (size() <= 2) {
            return this;
        }

        float max_distance = 0;
        int split_idx = 0;
        for (int i = 1; i < size() - 1; ++i) {
            float d = VectorMath.distanceToSegment(pointAt(i), pointAt(0), pointAt(size() - 1));
            if (d > max_distance) {
                max_distance = d;
                split_idx = i;
            }
        }

        if (max_distance < epsilon) {
            BezierPath ret = new BezierPath();
            ret.inheritFrom(this);
            ret.moveTo(pointAt(0));
            ret.lineTo(pointAt(size() - 1));

            return ret;
        } else {
            // Both halves include split_idx, and r2's first element is skipped when joining so
            // that point appears once. For five points split at 2, r1 covers 0..2 and r2 covers
            // 2..4.
            BezierPath r1 = subpath(Range.of(0, split_idx + 1)).simplify(epsilon);
            BezierPath r2 = subpath(Range.of(split_idx, size() - split_idx)).simplify(epsilon);
            r1.appendPath(r2.subpath(Range.of(1, r2.size() - 1)));

            return r1;
        }
    }

    /**
     * Copies elements start..start+count-1 into a new path, turning the first into a move to its
     * point and appending the rest with their own types.
     */
    public BezierPath subpath(Range r) {
        BezierPath ret = new BezierPath();
        ret.inheritFrom(this);

        for (int i = 0; i < r.count; ++i) {
            PathElement el = element(r.start + i);
            if (i == 0) {
                ret.moveTo(el.point);
            } else {
                ret.append(el);
            }
        }

        return ret;
    }

    /**
     * Writes each element as a command letter and comma-separated numbers followed by a space,
     * e.g. "M1.0,2.0 ". Curves list both controls and then the end point, matching parse. Elements
     * with any NaN coordinate, and close-path elements, produce no text.
     */
    public String toPathString() {
        String ret = "";

        for (PathElement el : elements) {
            switch (el.type) {
                case CurveToBezierPathElement:
                    if (!Float.isNaN(el.point.x) && !Float.isNaN(el.point.y) &&
                        !Float.isNaN(el.controls[0].x) && !Float.isNaN(el.controls[0].y) &&
                        !Float.isNaN(el.controls[1].x) && !Float.isNaN(el.controls[1].y)) {
                        ret = ret + "C";
                        ret = ret + String.valueOf(el.controls[0].x) + "," + String.valueOf(el.controls[0].y) + ",";
                        ret = ret + String.valueOf(el.controls[1].x) + "," + String.valueOf(el.controls[1].y) + ",";
                        ret = ret + String.valueOf(el.point.x) + "," + String.valueOf(el.point.y);
                        ret = ret + " ";
                    }
                    break;
                case LineToBezierPathElement:
                    if (!Float.isNaN(el.point.x) &&
                            !Float.isNaN(el.point.y)) {
                        ret = ret + "L";
                        ret = ret + String.valueOf(el.point.x) + "," + String.valueOf(el.point.y);
                        ret = ret + " ";
                    }
                    break;
                case MoveToBezierPathElement:
                    if (!Float.isNaN(el.point.x) &&
                            !Float.isNaN(el.point.y)) {
                        ret = ret + "M";
                        ret = ret + String.valueOf(el.point.x) + "," + String.valueOf(el.point.y);
                        ret = ret + " ";
                    }
                    break;
            }
        }

        return ret;
    }

    /**
     * Reads the format written by toPathString: tokens are split on single spaces, the first
     * character is the command, and the rest are comma-separated floats; other letters are
     * ignored. A malformed number or missing field throws from Float.valueOf or the array access.
     * Curve tokens hold the controls before the end point, so they are reordered for curveToXY.
     */
    public void parse(String string) {
        String tokens[] = string.split(" ");
        for (String token : tokens) {
            if (token.isEmpty()) {
                continue;
            }
            String command = token.substring(0, 1);
            String numbers[] = token.substring(1).split(",");

            if (command.compareTo("M") == 0) {
                moveToXY(Float.valueOf(numbers[0]), Float.valueOf(numbers[1]));

            } else if (command.compareTo("L") == 0) {
                lineToXY(Float.valueOf(numbers[0]), Float.valueOf(numbers[1]));

            } else if (command.compareTo("C") == 0) {
                float  c1x =  Float.valueOf(numbers[0]);
                float  c1y =  Float.valueOf(numbers[1]);
                float  c2x =  Float.valueOf(numbers[2]);
                float  c2y =  Float.valueOf(numbers[3]);
                float px =  Float.valueOf(numbers[4]);
                float py =  Float.valueOf(numbers[5]);
                curveToXY(px, py, c1x, c1y, c2x, c2y);
            }
        }
    }

    /**
     * Builds a new Android Path in element order; close-path elements are skipped.
     */
    public Path toAndroidPath() {
        Path androidPath = new Path();
        for (PathElement el : elements) {
            switch (el.type) {
            case CurveToBezierPathElement:
                androidPath.cubicTo(el.controls[0].x, el.controls[0].y,
                        el.controls[1].x, el.controls[1].y,
                        el.point.x, el.point.y);
                break;
            case LineToBezierPathElement:
                androidPath.lineTo(el.point.x, el.point.y);
                break;
            case MoveToBezierPathElement:
                androidPath.moveTo(el.point.x, el.point.y);
                break;
            }
        }
        return androidPath;
    }

    /**
     * Re-adds a copied element through the matching builder, so the repeat check applies;
     * close-path elements are ignored.
     */
    public void append(PathElement el) {
        switch (el.type) {
        case CurveToBezierPathElement:
            curveTo(el.point, el.controls[0], el.controls[1]);
            break;
        case LineToBezierPathElement:
            lineTo(el.point);
            break;
        case MoveToBezierPathElement:
            moveTo(el.point);
            break;
        }
    }

    /**
     * Joins another path: each of its moves either vanishes when it lands on the current end point
     * or becomes a line to its point, so the result stays one continuous stroke. This path must
     * hold at least one element, because its final element is read first.
     */
    public void appendPath(BezierPath appendix) {
        PathElement last = element(size() - 1);
        for (int i = 0; i < appendix.size(); ++i) {
            PathElement el = appendix.element(i);
            if (el.type == ElementType.MoveToBezierPathElement) {
                if (el.point.sameAs(last.point)) {
                    continue;
                } else {
                    el.type = ElementType.LineToBezierPathElement;
                }
            }

            append(el);
            last = el;
        }
    }

    public void curveTo(Point2 p, Point2 c1, Point2 c2) {
        PathElement elem = new PathElement(ElementType.CurveToBezierPathElement, p, c1, c2);

        if (last != null && elem.matches(last)) {
            return;
        }

        elements.add(elem);
        last = elem;
    }

    /**
     * Each point's parameter is its cumulative chord length divided by the total; points
     * (0,0),(3,4),(6,8) give 0, 0.5, 1. If all points coincide, totalChord is 0 and every value
     * becomes NaN.
     */
    Vector<Float> chordLengthParams(Range over) {
        Vector<Float> params = new Vector<>();
        float totalChord = 0.0f;

        params.add(0.0f);
        for (int i = 1; i < over.count; ++i) {
            totalChord += VectorMath.distance(pointAt(over.start + i), pointAt(over.start + i - 1));
            params.add(totalChord);
        }

        Vector<Float> ret = new Vector<>();
        for (Float single : params) {
            ret.add(single / totalChord);
        }

        return ret;
    }

    /**
     * Scans interior points only, measuring the squared distance between each point and the curve
     * at that point's parameter; >= lets later points win ties. The returned index is absolute,
     * and with no interior point it stays splitIndex with error 0.
     */
    Extremum findMaxError(BezierPath curve, Range in, Vector<Float> param, int splitIndex) {
        final int deg = 3;
        float maxError = 0.0f;
        int index = splitIndex;
        for (int i = 1; i < in.count - 1; ++i) {
            Point2 q = evaluateCurve(deg, curve, param.get(i));
            Point2 side_a = VectorMath.subtract(q, pointAt(in.start + i));
            float error = VectorMath.lengthSquared(side_a);
            if (error >= maxError) {
                maxError = error;
                index = in.start + i;
            }
        }

        return new Extremum(maxError, index);
    }

    /**
     * Fits cubics to the whole path with tangents taken from the first and last segments; paths of
     * two or fewer elements are returned unchanged as this same object.
     */
    public BezierPath fitToTolerance(float tolerance) {
        if (size() <= 2) {
            return this;
        }

        Point2 tan0 = forwardTangentAt(0);
        Point2 tan1 = backwardTangentAt(size() - 1);

        return fitRecursive(Range.of(0, size()), tan0, tan1, tolerance);
    }

    public void lineTo(Point2 p) {
        PathElement elem = new PathElement(ElementType.LineToBezierPathElement, p);

        if (last != null && elem.matches(last)) {
            return;
        }

        elements.add(elem);
        last = elem;
    }
}
