package graphics;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * The paint and the arrow path of the cursor, in the 28-unit box that SurfaceCursor draws in.
 */
public final class CursorPaints {
    public final Paint paint;
    public final Path path;

    public CursorPaints(int flags) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | flags);
        Path arrow = new Path();
        arrow.moveTo(4f, 2f);
        arrow.lineTo(4f, 25f);
        arrow.lineTo(10.2f, 19.5f);
        arrow.lineTo(15.4f, 30f);
        arrow.lineTo(19.7f, 27.9f);
        arrow.lineTo(14.5f, 17.6f);
        arrow.lineTo(22.7f, 17.1f);
        arrow.close();
        path = arrow;
    }
}
