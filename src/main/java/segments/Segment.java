package segments;

/**
 * A run of count equal segments of the given length; kind tells what they draw.
 */
public final class Segment {
    public final int count;
    public final int length;
    public final int kind;

    public Segment(int count, int length, int kind) {
        this.count = count;
        this.length = length;
        this.kind = kind;
    }
}
