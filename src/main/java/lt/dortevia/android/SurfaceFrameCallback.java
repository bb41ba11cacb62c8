/*
 * Runs on the render thread's Choreographer and reposts itself at the end of every successful
 * frame, so it runs on each vsync until the cursor is stopped or a frame throws. It reads the
 * volatile path and pendingPosition written by the main thread, and writes the statistics that
 * diagnostics reads.
 */
package lt.dortevia.android;

import android.graphics.PointF;
import android.view.Choreographer;

// Per-vsync position update of the surface cursor, run on the render thread.
// A failure records the error, stops the cursor and notifies the main thread.
public final class SurfaceFrameCallback implements Choreographer.FrameCallback {
    public final SurfaceCursor cursor;

    public SurfaceFrameCallback(SurfaceCursor cursor) {
        this.cursor = cursor;
    }

    @Override public final void doFrame(long frameTimeNanos) {
        // Returning without a repost is what ends the loop after stop.
        if (cursor.stopped) return;
        if (cursor.surfaceControl == null) return;
        cursor.vsyncCount++;
        if (cursor.lastFrameNanos != 0) {
            // The gap is stored in microseconds, for example about 8333 at 120 Hz.
            cursor.maxVsyncGapMs = Math.max(cursor.maxVsyncGapMs,
                    (frameTimeNanos - cursor.lastFrameNanos) / 1000);
        }
        cursor.lastFrameNanos = frameTimeNanos;
        try {
            final CursorAnimation path = cursor.path;
            // A running path overrides the requested position.
            PointF position = path == null
                    ? cursor.pendingPosition.get()
                    : path.positionAt(frameTimeNanos);
            // A null result means the path reported that it has finished.
            if (position == null) {
                // Animation finished: notify the main thread and fall back to
                // the requested position.
                cursor.path = null;
                // onEnd is posted to the main thread instead of running here on the render thread.
                cursor.mainHandler.post(path.onEnd);
                position = cursor.pendingPosition.get();
            }
            // Positions are compared by coordinates, so a frame with no movement skips the
            // transaction.
            if (cursor.lastPosition == null
                    || position.x != cursor.lastPosition.x
                    || position.y != cursor.lastPosition.y) {
                final long applyStart = System.nanoTime();
                // The transaction object created in createSurface is reused for every move.
                cursor.transaction.setPosition(cursor.surfaceControl, position.x, position.y).apply();
                // Measures only the apply call, in microseconds.
                cursor.maxApplyMs = Math.max(cursor.maxApplyMs,
                        (System.nanoTime() - applyStart) / 1000);
                cursor.lastPosition = position;
                cursor.positionUpdates++;
            }
            // Reposted last, so a frame that throws never schedules another.
            cursor.choreographer.postFrameCallback(this);
        } catch (RuntimeException exception) {
            cursor.error = exception;
            // stop sets stopped, so no further frame does any work.
            cursor.stop();
            // failureTask is the CursorTask kind 0 that replaces this cursor with the view cursor.
            cursor.mainHandler.post(cursor.failureTask);
        }
    }
}
