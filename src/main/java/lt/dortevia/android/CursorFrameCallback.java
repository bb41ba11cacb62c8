/*
 * Paces the view-backed cursor on the main thread's Choreographer. Each frame advances a running
 * test animation, or takes the newest position that moveTo stored, and applies it as the view's
 * translation. It also updates the vsync, gap and update counters that CursorOverlay reports in
 * diagnostics. The callback reposts itself only while an animation runs; otherwise the next frame
 * comes from scheduleFrame after another moveTo.
 */
package lt.dortevia.android;

import android.graphics.PointF;
import android.view.Choreographer;

public final class CursorFrameCallback implements Choreographer.FrameCallback {
    public final CursorOverlay cursor;

    public CursorFrameCallback(CursorOverlay cursor) {
        this.cursor = cursor;
    }

    @Override public final void doFrame(long frameTimeNanos) {
        // Cleared first so that scheduleFrame can post again, including the repost at the end of
        // this frame.
        cursor.frameScheduled = false;
        if (!cursor.visible || cursor.view == null) return;
        cursor.vsyncs++;
        if (cursor.animation != null && cursor.lastFrameTime != 0) {
            // The gap is stored in microseconds (nanoseconds / 1000); for example, a 60 Hz frame
            // gives about 16666, and diagnostics divides by 1000.0 to report 16.7 ms.
            cursor.maxVsyncGapMs = Math.max(cursor.maxVsyncGapMs,
                    (frameTimeNanos - cursor.lastFrameTime) / 1000);
        }
        cursor.lastFrameTime = frameTimeNanos;
        if (cursor.animation != null) {
            final PointF position = cursor.animation.positionAt(frameTimeNanos);
            if (position == null) {
                // The animation is cleared before onEnd runs, and this frame returns without
                // moving the view.
                final CursorAnimation finished = cursor.animation;
                cursor.animation = null;
                finished.onEnd.run();
                return;
            }
            cursor.pendingPosition.set(position);
        }
        // Only the newest stored position is read, so several moveTo calls between frames result
        // in a single translation.
        final PointF position = cursor.pendingPosition.get();
        if (position != null) {
            cursor.view.setTranslationX(position.x);
            cursor.view.setTranslationY(position.y);
            cursor.positionUpdates++;
        }
        if (cursor.animation != null) cursor.scheduleFrame();
    }
}
