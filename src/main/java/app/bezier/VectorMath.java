/*
 * Static 2D vector helpers on BezierPath.Point2; each returns a new point or a scalar and leaves
 * its arguments unchanged.
 */
package app.bezier;

public class VectorMath {
    public static float distance(BezierPath.Point2 a, BezierPath.Point2 b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Projects p onto the line through a and b with t unclamped, so points past either end are
     * measured to the extended line; a equal to b returns 0. For p (5,3), a (0,0) and b (10,0): t
     * = 0.5, foot (5,0), distance 3.
     */
    public static float distanceToSegment(BezierPath.Point2 p, BezierPath.Point2 a, BezierPath.Point2 b) {
        float distance = distance(a, b);
        if (distance == 0.0f) return 0.0f;

        float t = ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y)) / (distance * distance);
        return distance(p, point(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y)));
    }

    /**
     * A zero vector is returned as an unchanged copy.
     */
    public static BezierPath.Point2 normalize(BezierPath.Point2 p) {
        BezierPath.Point2 result = new BezierPath.Point2(p.x, p.y);
        float l = length(p);

        if (l != 0.0) {
            result.x /= l;
            result.y /= l;
        }

        return result;
    }

    /**
     * Rescales p to length l, e.g. (3,4) with l = 10 gives (6,8); a zero vector stays zero.
     */
    public static BezierPath.Point2 withLength(BezierPath.Point2 p, float l) {
        BezierPath.Point2 result = new BezierPath.Point2(p.x, p.y);
        float current = length(p);

        if (current != 0.0) {
            result.x *= l / current;
            result.y *= l / current;
        }

        return result;
    }

    public static BezierPath.Point2 add(BezierPath.Point2 a, BezierPath.Point2 b) {
        return point(a.x + b.x, a.y + b.y);
    }

    /**
     * Returns a boxed Float, which is unboxed at the float call sites.
     */
    public static Float dot(BezierPath.Point2 a, BezierPath.Point2 b) {
        return a.x * b.x + a.y * b.y;
    }

    public static BezierPath.Point2 point(float x, float y) {
        return new BezierPath.Point2(x, y);
    }

    public static BezierPath.Point2 negate(BezierPath.Point2 a) {
        return new BezierPath.Point2(-a.x, -a.y);
    }

    public static float length(BezierPath.Point2 a) {
        return ((float) Math.sqrt(a.x * a.x + a.y * a.y));
    }

    public static float lengthSquared(BezierPath.Point2 a) {
        return (a.x * a.x + a.y * a.y);
    }

    public static BezierPath.Point2 scale(BezierPath.Point2 a, float l) {
        return new BezierPath.Point2(a.x * l, a.y * l);
    }

    public static BezierPath.Point2 subtract(BezierPath.Point2 a, BezierPath.Point2 b) {
        return new BezierPath.Point2(a.x - b.x, a.y - b.y);
    }
}
