/*
 * Defines a fixed table of icon size specifications, each pairing an id, width, height, per-axis
 * insets and a Stroke. Each spec also caches a total extent, summed from the stroke's segments in
 * the constructor. The table is built once in a static initializer and exposed as a public array,
 * and toString reports only the id.
 */
package app.ui.sizes;

import segments.Segment;

import strokes.Stroke;

public final class IconSizeSpec {

    /**
     * Entries appear in id order from 1 through 30, so index id - 1 holds each id.
     */
    public static final IconSizeSpec[] SPECS;

    public final int id;
    public final int width;
    public final int height;
    public final int insetX;
    public final int insetY;
    public final Stroke stroke;
    /**
     * Computed once in the constructor and never updated, so it reflects the stroke's segments as
     * they were at construction.
     */
    public final int totalExtent;

    /**
     * The stroke must be non-null, because its fields are read below.
     */
    public IconSizeSpec(int id, int width, int height, int insetX, int insetY, Stroke stroke) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.insetX = insetX;
        this.insetY = insetY;
        this.stroke = stroke;
        // Read once before the loop, because every segment adds this same width on top of its own
        // length.
        int segmentWidth = stroke.segmentWidth;
        int totalExtent = 0;

        // Sum of (shared width + segment length) for every repeated segment
        for (Segment segment : stroke.segments) {
            // Int arithmetic wraps silently on overflow. An empty segment collection leaves the
            // total at 0. For example, a width of 5 with one segment of length 3 and count 1 adds
            // (5 + 3) * 1 = 8.
            totalExtent += (segmentWidth + segment.length) * segment.count;
        }

        this.totalExtent = totalExtent;
    }

    static {
        // Ids 1 to 24 are square, and ids 25 to 30 are taller than wide. Up to id 9 each inset is
        // the width minus 2, and from id 10 the insets fall back to values between 14 and 24.
        // Entry 24 builds its stroke from two segments, using a different Stroke constructor from
        // the others.
        SPECS = new IconSizeSpec[]{
            new IconSizeSpec(1, 10, 10, 8, 8,
                new Stroke(5, new Segment(1, 3, 5))),
            new IconSizeSpec(2, 12, 12, 10, 10,
                new Stroke(7, new Segment(1, 5, 5))),
            new IconSizeSpec(3, 14, 14, 12, 12,
                new Stroke(10, new Segment(1, 8, 5))),
            new IconSizeSpec(4, 16, 16, 14, 14,
                new Stroke(12, new Segment(1, 12, 5))),
            new IconSizeSpec(5, 18, 18, 16, 16,
                new Stroke(14, new Segment(1, 18, 5))),
            new IconSizeSpec(6, 20, 20, 18, 18,
                new Stroke(18, new Segment(1, 22, 5))),
            new IconSizeSpec(7, 22, 22, 20, 20,
                new Stroke(20, new Segment(1, 30, 5))),
            new IconSizeSpec(8, 24, 24, 22, 22,
                new Stroke(24, new Segment(1, 36, 5))),
            new IconSizeSpec(9, 26, 26, 24, 24,
                new Stroke(28, new Segment(1, 44, 5))),
            new IconSizeSpec(10, 32, 32, 14, 14,
                new Stroke(36, new Segment(1, 62, 5))),
            new IconSizeSpec(11, 36, 36, 16, 16,
                new Stroke(42, new Segment(1, 86, 5))),
            new IconSizeSpec(12, 40, 40, 18, 18,
                new Stroke(48, new Segment(1, 114, 5))),
            new IconSizeSpec(13, 44, 44, 20, 20,
                new Stroke(56, new Segment(1, 144, 5))),
            new IconSizeSpec(14, 48, 48, 22, 22,
                new Stroke(68, new Segment(1, 174, 5))),
            new IconSizeSpec(15, 52, 52, 24, 24,
                new Stroke(42, new Segment(2, 102, 5))),
            new IconSizeSpec(16, 64, 64, 14, 14,
                new Stroke(56, new Segment(2, 140, 5))),
            new IconSizeSpec(17, 72, 72, 16, 16,
                new Stroke(36, new Segment(4, 92, 5))),
            new IconSizeSpec(18, 80, 80, 18, 18,
                new Stroke(48, new Segment(4, 114, 5))),
            new IconSizeSpec(19, 88, 88, 20, 20,
                new Stroke(56, new Segment(4, 144, 5))),
            new IconSizeSpec(20, 96, 96, 22, 22,
                new Stroke(68, new Segment(4, 174, 5))),
            new IconSizeSpec(21, 104, 104, 24, 24,
                new Stroke(56, new Segment(6, 136, 5))),
            new IconSizeSpec(22, 120, 120, 18, 18,
                new Stroke(68, new Segment(6, 175, 5))),
            new IconSizeSpec(23, 132, 132, 20, 20,
                new Stroke(62, new Segment(8, 163, 5))),
            new IconSizeSpec(24, 144, 144, 22, 22,
                new Stroke(
                    new Segment(8, 156, 5),
                    new Segment(2, 155, 5))),
            new IconSizeSpec(25, 8, 18, 6, 16,
                new Stroke(7, new Segment(1, 5, 5))),
            new IconSizeSpec(26, 8, 32, 6, 14,
                new Stroke(11, new Segment(1, 10, 5))),
            new IconSizeSpec(27, 12, 26, 10, 24,
                new Stroke(14, new Segment(1, 16, 5))),
            new IconSizeSpec(28, 12, 36, 10, 16,
                new Stroke(18, new Segment(1, 22, 5))),
            new IconSizeSpec(29, 16, 36, 14, 16,
                new Stroke(24, new Segment(1, 32, 5))),
            new IconSizeSpec(30, 16, 48, 14, 22,
                new Stroke(28, new Segment(1, 49, 5)))
        };
    }

    /**
     * Two specs with the same id print identically, and equals and hashCode are not overridden
     * here, so instances compare by identity.
     */
    @Override
    public final String toString() {
        return String.valueOf(this.id);
    }
}
