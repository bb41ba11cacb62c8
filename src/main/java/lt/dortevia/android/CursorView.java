/*
 * Draws the view-backed cursor: the path held by paints is stroked in black and then filled in
 * white over that stroke. A canvas scale maps path units to pixels, based on the overlay's size
 * field.
 */
package lt.dortevia.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import graphics.CursorPaints;

// The view-backed cursor: a classic arrow, tip at the view origin, drawn at
// the overlay's configured size.
public final class CursorView extends View {
    public final CursorOverlay overlay;
    public final CursorPaints paints = new CursorPaints(16);

    public CursorView(CursorOverlay cursor) {
        super(cursor.service);
        this.overlay = cursor;
        // Excluded from accessibility so that the cursor is not reported as screen content.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public final void onDraw(final Canvas canvas) {
        final float density = getResources().getDisplayMetrics().density;
        final int sizeDp = overlay.size;
        // save and restore keep the scale from affecting later drawing on this canvas.
        canvas.save();
        // With size 20 and density 2, the scale is 20 / 28 × 2 ≈ 1.43, so 28 path units span 40
        // px, which is 20 dp.
        final float scale = sizeDp / 28f * density;
        canvas.scale(scale, scale);
        final Paint ink = paints.paint;
        ink.setColor(Color.BLACK);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(1.8f);
        final Path arrow = paints.path;
        canvas.drawPath(arrow, ink);
        // The fill is drawn over the stroke, covering its inner half, so about 0.9 units of black
        // outline stay visible.
        ink.setColor(Color.WHITE);
        ink.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrow, ink);
        canvas.restore();
    }
}
