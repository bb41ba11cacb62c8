/*
 * The no-argument and int constructors both leave the two offsets at zero; only the float
 * constructor sets them.
 */
package lt.dortevia.android;

// Mutable pair of float offsets.
public final class CursorOffset {
    public float offsetX, offsetY;

    public CursorOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    public CursorOffset() {}

    public CursorOffset(int unused) {}
}
