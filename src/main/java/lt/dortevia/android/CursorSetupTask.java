package lt.dortevia.android;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.view.Choreographer;

// Creates the cursor surface on the render thread and starts its frame callback.
public final class CursorSetupTask implements Runnable {
    public final SurfaceCursor renderer;
    public final AccessibilityService service;
    public final int layer;
    public final Handler handler;
    public final CursorTask failureTask;

    public CursorSetupTask(SurfaceCursor setup, AccessibilityService service2, int layerWidth,
                           Handler batchHandler, CursorTask ready2) {
        renderer = setup;
        service = service2;
        layer = layerWidth;
        handler = batchHandler;
        failureTask = ready2;
    }

    @Override
    public final void run() {
        // Skips setup if the cursor was stopped before the render thread reached this task.
        if (renderer.stopped) return;
        try {
            renderer.createSurface(service, layer);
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
