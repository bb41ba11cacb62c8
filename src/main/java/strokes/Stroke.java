package strokes;

import segments.Segment;

/**
 * A stroke: the width shared by its segments, and the segments themselves.
 */
public final class Stroke {
    public final int segmentWidth;
    public final Segment[] segments;

    public Stroke(int segmentWidth, Segment... segments) {
        this.segmentWidth = segmentWidth;
        this.segments = segments;
    }

    /**
     * A stroke without a shared width: only the segments' own lengths count.
     */
    public Stroke(Segment... segments) {
        this(0, segments);
    }
}
