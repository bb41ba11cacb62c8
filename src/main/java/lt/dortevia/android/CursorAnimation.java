package lt.dortevia.android;

import android.graphics.PointF;

// Five-second Lissajous test path across the given ranges; the clock starts
// at the first frame it is asked for.
public final class CursorAnimation {
    public final int rangeX, rangeY;
    public long startNanos;
    public final BridgeServiceTask onEnd;

    public CursorAnimation(int rangeX, int rangeY, BridgeServiceTask onEnd) {
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.onEnd = onEnd;
    }

    // Returns null once the animation has finished.
    public final PointF positionAt(long frameTimeNanos) {
        // 0 means not started; a frame time of exactly 0 would restart the clock.
        if (startNanos == 0) startNanos = frameTimeNanos;
        final double t = (frameTimeNanos - startNanos) / 1.0e9;
        if (t >= 5.0) return null;
        final double p = Math.PI * t;
        // x repeats every 2 s and y every 1 s. x spans 18–82 % of rangeX and y spans 25–75 % of
        // rangeY.
        return new PointF(
                (float) ((0.5 + 0.32 * Math.sin(p)) * rangeX),
                (float) ((0.5 + 0.25 * Math.sin(2 * p)) * rangeY));
    }
}
