package lt.dortevia.android;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.view.Choreographer;

// Creates the cursor surface on the render thread and starts its frame callback.
public final class CursorSetupTask implements Runnable {
    public final SurfaceCursor renderer;
    public final AccessibilityService service;
    public final int cursorDp;
    public final Handler handler;
    public final CursorTask failureTask;

    public CursorSetupTask(SurfaceCursor renderer, AccessibilityService service, int cursorDp,
                           Handler handler, CursorTask failureTask) {
        this.renderer = renderer;
        this.service = service;
        this.cursorDp = cursorDp;
        this.handler = handler;
        this.failureTask = failureTask;
    }

    @Override
    public final void run() {
        // Skips setup if the cursor was stopped before the render thread reached this task.
        if (renderer.stopped) return;
        try {
            renderer.createSurface(service, cursorDp);
            // Choreographer is per thread, so this binds frame callbacks to the render thread's
            // looper.
            renderer.choreographer = Choreographer.getInstance();
            renderer.choreographer.postFrameCallback(renderer.frameCallback);
        }
        // Setup failed: record the error, release the surface, stop the render
        // thread and report the failure on the main thread.
        catch (RuntimeException exception) {
            renderer.error = exception;
            renderer.stopped = true;
            try {
                renderer.releaseSurface();
            } finally {
                // quitSafely and the failure post still run if releasing the surface throws.
                renderer.renderThread.quitSafely();
                handler.post(failureTask);
            }
        }
    }
}
