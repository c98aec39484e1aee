/*
 * Finds a rectangular two-dimensional code in a binary image and samples it into a grid of
 * modules. WhiteRectangleDetector supplies four corners, and traceLine counts dark/light changes
 * along lines between them. The two sides with the fewest changes must meet at one corner; the
 * other two sides' counts give the grid dimensions. Depending on whether those dimensions are
 * close enough to count as square, findAlignmentSingle or findAlignmentDual moves the fourth
 * corner, and sampleGrid maps the corners to cell centres. The image and the rectangle finder are
 * the only shared state, both fixed at construction.
 */
package code.detector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;

import com.google.zxing.common.detector.WhiteRectangleDetector;
import com.google.zxing.common.detector.MathUtils;

public final class QrCodeLocator {

    /**
     * Binary image whose pixels traceLine reads and whose bounds isInImage checks.
     */
    private final BitMatrix image;
    private final WhiteRectangleDetector finder;

    /**
     * Building the rectangle finder can already fail with NotFoundException, so construction may
     * throw.
     */
    public QrCodeLocator(BitMatrix image) throws NotFoundException {
        this.image = image;
        this.finder = new WhiteRectangleDetector(image);
    }

    /**
     * Euclidean distance rounded to whole pixels; the alignment steps divide these integers, so
     * short sides lose precision.
     */
    private static int distance(ResultPoint pattern1, ResultPoint pattern2) {
        return MathUtils.round(ResultPoint.distance(pattern1, pattern2));
    }

    /**
     * Counts how many of the two chosen sides touch each corner; ResultPoint equality is by
     * coordinates, so the same corner reached from two sides lands on one key.
     */
    private static void incrementCount(Map<ResultPoint, Integer> patterns, ResultPoint result) {
        Integer count = patterns.get(result);
        patterns.put(result, count == null ? 1 : count + 1);
    }

    /**
     * Maps the four image corners to the centres of the outer cells, offset by 0.5, so each sample
     * is taken mid-module. The grid targets are topLeft, topRight, bottomRight and bottomLeft in
     * that order, whatever the parameter order. GridSampler throws NotFoundException when sampled
     * points fall outside the image.
     */
    private static BitMatrix sampleGrid(BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, ResultPoint topRight, int dimensionX, int dimensionY) throws NotFoundException {
        GridSampler transform = GridSampler.getInstance();
        return transform.sampleGrid(
                image, dimensionX,
                dimensionY, 0.5f, 0.5f,
                dimensionX - 0.5f, 0.5f,
                dimensionX - 0.5f, dimensionY - 0.5f,
                0.5f, dimensionY - 0.5f,
                topLeft.getX(), topLeft.getY(),
                topRight.getX(), topRight.getY(),
                bottomRight.getX(), bottomRight.getY(),
                bottomLeft.getX(), bottomLeft.getY());
    }

    /**
     * Proposes two replacements for bottomRight, each one step further out. min steps along the
     * bottomLeft to bottomRight direction by the topLeft-topRight length divided by moduleSize,
     * and max steps along topRight to bottomRight by the topLeft-bottomLeft length divided by
     * moduleSize. A candidate outside the image is dropped, and null is returned when both are.
     * With both inside, the one whose lines from bottomLeft and topRight have more equal
     * transition counts wins, min on ties. Example: a 100 px top side and moduleSize 10 give a 10
     * px step, so bottomLeft (0,100) and bottomRight (98,100) make min (108,100).
     */
    private ResultPoint findAlignmentSingle(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint bottomRight, int moduleSize) {
        // Assume that bottomRight is the correct fourth point
        float mAB = distance(topLeft, topRight) / (float) moduleSize;
        int length = distance(bottomLeft, bottomRight);
        float xBC = bottomRight.getX() - bottomLeft.getX();
        // yBC is divided by length here and xBC in the next line; both give the unit direction.
        float yBC = (bottomRight.getY() - bottomLeft.getY()) / (float) length;
        float fi = bottomRight.getX() + (xBC / (float) length) * mAB;
        float fj = bottomRight.getY() + (yBC) * mAB;
        ResultPoint min = new ResultPoint(fi, fj);

        float mAC = distance(topLeft, bottomLeft) / (float) moduleSize;
        length = distance(topRight, bottomRight);
        float xBD = bottomRight.getX() - topRight.getX();
        float yBD = (bottomRight.getY() - topRight.getY()) / (float) length;
        fi = bottomRight.getX() + (xBD / (float) length) * mAC;
        fj = bottomRight.getY() + (yBD) * mAC;
        ResultPoint max = new ResultPoint(fi, fj);

        if (!isInImage(min)) {
            if (isInImage(max)) {
                return max;
            }
        } else if (!isInImage(max)) {
            return min;
        } else {
            int differenceMin = Math.abs(traceLine(bottomLeft, min).getTransitions() -
                    traceLine(topRight, min).getTransitions());
            int differenceMax = Math.abs(traceLine(bottomLeft, max).getTransitions() -
                    traceLine(topRight, max).getTransitions());

            return differenceMin > differenceMax ? max : min;
        }
        return null;
    }

    /**
     * Builds the same two candidates as findAlignmentSingle, but each side's step uses its own
     * count. With both candidates in the image, it keeps the one whose counts best match
     * dimensionAB on the line from bottomLeft and dimensionAC on the line from topRight, min on
     * ties. Example: expected 18 and 12, with counts 17/12 for min and 16/13 for max, give
     * differences 1 and 3, so min wins.
     */
    private ResultPoint findAlignmentDual(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint bottomRight, int dimensionAB, int dimensionAC) {
        // Assume that bottomRight is the correct fourth point
        float mAB = distance(topLeft, topRight) / (float) dimensionAB;
        int length = distance(bottomLeft, bottomRight);
        float xBC = bottomRight.getX() - bottomLeft.getX();
        float yBC = (bottomRight.getY() - bottomLeft.getY()) / (float) length;
        float fi = bottomRight.getX() + (xBC / (float) length) * mAB;
        float fj = bottomRight.getY() + (yBC) * mAB;
        ResultPoint min = new ResultPoint(fi, fj);

        float mAC = distance(topLeft, bottomLeft) / (float) dimensionAC;
        length = distance(topRight, bottomRight);
        float xBD = bottomRight.getX() - topRight.getX();
        float yBD = (bottomRight.getY() - topRight.getY()) / (float) length;
        fi = bottomRight.getX() + (xBD / (float) length) * mAC;
        fj = bottomRight.getY() + (yBD) * mAC;
        ResultPoint max = new ResultPoint(fi, fj);

        if (!isInImage(min)) {
            if (isInImage(max)) {
                return max;
            }
        } else if (!isInImage(max)) {
            return min;
        } else {
            int differenceMin = Math.abs(dimensionAB - traceLine(bottomLeft, min).getTransitions()) +
                    Math.abs(dimensionAC - traceLine(topRight, min).getTransitions());
            int differenceMax = Math.abs(dimensionAB - traceLine(bottomLeft, max).getTransitions()) +
                    Math.abs(dimensionAC - traceLine(topRight, max).getTransitions());

            return differenceMin <= differenceMax ? min : max;
        }

        return null;
    }

    /**
     * x may be 0 but y must be strictly positive, and both must be below the image size.
     */
    private boolean isInImage(ResultPoint point) {
        return point.getX() >= 0 && point.getX() < image.getWidth() && point.getY() > 0 && point.getY() < image.getHeight();
    }

    /**
     * Walks the Bresenham line from from to to and counts colour changes, with coordinates
     * truncated to ints. The loop stops when x reaches toX, so the end pixel itself is not
     * sampled. Example: pixels dark, dark, light, light, dark before the end give 2 transitions.
     */
    private Transition traceLine(ResultPoint from, ResultPoint to) {
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();

        // Here dx holds the vertical extent and dy the horizontal one, so steep is true when the
        // line is more vertical than horizontal; both are recomputed after the swap.
        int dx = Math.abs(toY > fromY ? toY - fromY : fromY - toY);
        int dy = Math.abs(toX > fromX ? toX - fromX : fromX - toX);
        boolean steep = dx > dy; // line is steeper than 45 degrees

        int temp;
        // Swapping makes x the major axis, so each step moves one pixel in x and at most one in y;
        // the image.get calls swap back.
        if (steep) { // swap x and y
            temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }

        dx = Math.abs(toX - fromX);
        dy = Math.abs(toY - fromY);

        // The error starts at minus half the major extent, so y steps once the accumulated minor
        // extent passes halfway.
        int error = -dx >> 1;
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int transitions = 0;

        // The start pixel's colour is the reference, so the first pass, which reads that same
        // pixel, never counts a change.
        boolean in = image.get(steep ? fromY : fromX, steep ? fromX : fromY);
        for (int x = fromX, y = fromY; x != toX; x += xstep) {
            boolean read = image.get(steep ? y : x, steep ? x : y);
            if (read != in) {
                transitions++;
                in = !in;
            }

            error += dy;
            if (error > 0) {
                // Stops rather than carry y past the end row.
                if (y == toY) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }

        return new Transition(from, to, transitions);
    }

    /**
     * Throws NotFoundException when the finder fails, when the two most uniform sides do not share
     * a corner, or when grid sampling fails.
     */
    public DetectorResult detect() throws NotFoundException {

        ResultPoint[] points = finder.detect();

        // WhiteRectangleDetector puts opposite corners at indices 0 and 3 and at 1 and 2, so each
        // pair traced below is a side, not a diagonal.
        ResultPoint tl = points[0];
        ResultPoint bl = points[1];
        ResultPoint br = points[2];
        ResultPoint tr = points[3];

        // Transitions können größer 0 und ungerade sein (xxxxxxxxx.....xxxxx)
        List<Transition> transitions = new ArrayList<Transition>(4);
        transitions.add(traceLine(tl, bl));
        transitions.add(traceLine(tl, br));
        transitions.add(traceLine(bl, tr));
        transitions.add(traceLine(br, tr));
        // Sorted ascending by count, so the first two are the sides with the fewest colour
        // changes.
        Collections.sort(transitions, new TransitionComparator());

        Transition tab = transitions.get(0);
        Transition cont = transitions.get(1);

        // A corner shared by both chosen sides gets count 2. If the two sides are opposite, every
        // count is 1, sharedCorner stays null, and detection fails below.
        Map<ResultPoint, Integer> patterns = new HashMap<ResultPoint, Integer>();
        incrementCount(patterns, tab.getFrom());
        incrementCount(patterns, tab.getTo());
        incrementCount(patterns, cont.getFrom());
        incrementCount(patterns, cont.getTo());

        ResultPoint firstEnd = null;
        ResultPoint sharedCorner = null;
        ResultPoint secondEnd = null;
        for (Map.Entry<ResultPoint, Integer> entry : patterns.entrySet()) {
            ResultPoint pattern = entry.getKey();
            if (entry.getValue() == 2) {
                sharedCorner = pattern;
            } else {
                if (firstEnd == null) {
                    firstEnd = pattern;
                } else {
                    secondEnd = pattern;
                }
            }
        }

        if (firstEnd == null || sharedCorner == null || secondEnd == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint[] corners = new ResultPoint[]{firstEnd, sharedCorner, secondEnd};

        // orderBestPatterns puts at index 1 the point opposite the longest of the three distances,
        // normally the shared corner. It orders the other two by the sign of a cross product, so
        // the triple always has the same winding.
        ResultPoint.orderBestPatterns(corners);

        ResultPoint pointA = corners[0];
        ResultPoint pointB = corners[1];
        ResultPoint pointC = corners[2];

        // die Ecke, die in keinem der beiden Übergänge vorkommt, ist die vierte Ecke
        ResultPoint fourthCorner;
        // The map holds only the three corners of the two chosen sides, so the corner missing from
        // it is the fourth.
        if (!patterns.containsKey(tl)) {
            fourthCorner = tl;
        } else if (!patterns.containsKey(bl)) {
            fourthCorner = bl;
        } else if (!patterns.containsKey(br)) {
            fourthCorner = br;
        } else {
            fourthCorner = tr;
        }

        // Bestimme Dimensionen anhand der Transitions
        int t1 = traceLine(pointC, fourthCorner).getTransitions();
        // The lines from C and from A to the fourth corner run along the two non-uniform sides. t1
        // counts along the side parallel to B-A, and t2 along the side parallel to B-C.
        int t2 = traceLine(pointA, fourthCorner).getTransitions();

        // Each count is rounded up to even and then 2 is added; for example, t1 = 15 becomes 16
        // and then 18, and t2 = 10 stays 10 and becomes 12.
        int dimensionAB = t1; // Nummer muss gerade sein
        if ((dimensionAB & 0x01) == 1) {
            dimensionAB += 1;
        }
        dimensionAB += 2;

        int dimensionAC = t2; // Nummer muss gerade sein
        if ((dimensionAC & 0x01) == 1) {
            dimensionAC += 1;
        }
        dimensionAC += 2;

        BitMatrix bits;
        // The code counts as square when each dimension is under 7/4 of the other; with 18 and 12,
        // 72 < 84 and 48 < 126, so this branch runs. The square path passes the smaller dimension
        // as moduleSize, and B, A, C and the fourth corner as topLeft, topRight, bottomLeft and
        // bottomRight.
        if (dimensionAB * 4 < dimensionAC * 7 && dimensionAC * 4 < dimensionAB * 7) {
            // versuche quadratischen Code zu finden
            ResultPoint c4 = findAlignmentSingle(pointB, pointA, pointC, fourthCorner, Math.min(dimensionAC, dimensionAB));
            if (c4 != null) {
                fourthCorner = c4;
            }

            // Recounts from the refined corner, adds 1 and rounds up to even: 15 gives 16 and 16
            // gives 18.
            int dim = 1 + Math.max(traceLine(pointC, fourthCorner).getTransitions(), traceLine(pointA, fourthCorner).getTransitions());
            dim = (dim & 0x01) == 1 ? dim + 1 : dim;
            bits = sampleGrid(image, pointC, pointB, pointA, fourthCorner, dim, dim);
        } else {
            // versuche rechteckigen Code zu finden
            ResultPoint c4 = findAlignmentDual(pointB, pointA, pointC, fourthCorner, dimensionAB, dimensionAC);
            if (c4 != null) {
                fourthCorner = c4;
            }

            // Here the counts are only rounded up to even, with nothing added; for example, 17
            // becomes 18 and 12 stays 12.
            dimensionAB = traceLine(pointC, fourthCorner).getTransitions();
            dimensionAC = traceLine(pointA, fourthCorner).getTransitions();
            dimensionAB = (dimensionAB & 0x01) == 1 ? dimensionAB + 1 : dimensionAB;
            dimensionAC = (dimensionAC & 0x01) == 1 ? dimensionAC + 1 : dimensionAC;
            // C becomes the grid's top-left, B its bottom-left, A its bottom-right and the fourth
            // corner its top-right.
            bits = sampleGrid(image, pointC, pointB, pointA, fourthCorner, dimensionAB, dimensionAC);
        }

        // Points are reported in the same order that was passed to sampleGrid.
        return new DetectorResult(bits, new ResultPoint[]{pointC, pointB, pointA, fourthCorner});
    }

    private static final class TransitionComparator implements Comparator<Transition>, Serializable {
        @Override
        public int compare(Transition a, Transition b) {
            // Subtraction cannot overflow, since counts are bounded by line lengths in pixels.
            return a.getTransitions() - b.getTransitions();
        }
    }

    // Hilfsklasse ------------------------------------------------------------------------------------

    private static final class Transition {
        /**
         * Holds the endpoints of a traced line and its colour-change count; the endpoints are the
         * caller's ResultPoint objects, which detect uses as map keys.
         */
        private final ResultPoint from;
        private final ResultPoint to;
        private final int transitions;

        private Transition(ResultPoint from, ResultPoint to, int transitions) {
            this.from = from;
            this.to = to;
            this.transitions = transitions;
        }

        ResultPoint getFrom() {
            return from;
        }

        ResultPoint getTo() {
            return to;
        }

        public int getTransitions() {
            return transitions;
        }

        @Override
        public String toString() {
            return from + "/" + to + '/' + transitions;
        }
    }

}
