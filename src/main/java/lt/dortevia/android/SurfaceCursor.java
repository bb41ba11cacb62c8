/*
 * Drives the API 34+ cursor from a dedicated render thread. The constructor starts that thread and
 * posts CursorSetupTask, which calls createSurface and then posts frameCallback, which moves the
 * surface on every vsync. The main thread only writes pendingPosition or path and calls stop.
 * Failures store error, and failureTask is posted to mainHandler so that CursorOverlay can switch
 * to the view cursor. The volatile counters are read by CursorOverlay.diagnostics.
 */
package lt.dortevia.android;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.Choreographer;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicReference;

import compat.OverlayCompat;

// Cursor drawn once into its own SurfaceControl, attached as an accessibility
// overlay and moved by SurfaceControl transactions on a dedicated render thread.
public final class SurfaceCursor {
    public final HandlerThread renderThread = new HandlerThread("phonebridger-cursor-render", Process.THREAD_PRIORITY_DISPLAY);
    public final Handler renderHandler, mainHandler;
    public final CursorTask failureTask;
    /**
     * Starts at (0, 0) so the first frame always has a position, even before any moveTo.
     */
    public final AtomicReference<PointF> pendingPosition = new AtomicReference<>(new PointF());
    public final float requestedHz;
    public final SurfaceFrameCallback frameCallback = new SurfaceFrameCallback(this);
    /**
     * When non-null, the test animation overrides pendingPosition until it finishes.
     */
    public volatile CursorAnimation path;
    public volatile RuntimeException error;
    /**
     * maxVsyncGapMs and maxApplyMs hold microseconds; diagnostics divides them by 1000.0.
     */
    public volatile long positionUpdates, vsyncCount, maxVsyncGapMs, maxApplyMs;
    public volatile boolean stopped;
    /**
     * This field and the ones below are touched only on the render thread.
     */
    public Choreographer choreographer;
    public SurfaceControl.Transaction transaction;
    public PointF lastPosition;
    public long lastFrameNanos;
    public SurfaceControl surfaceControl;

    public SurfaceCursor(BridgeService service, int cursorDp, Handler mainHandler, CursorTask failureTask) {
        this.mainHandler = mainHandler;
        this.failureTask = failureTask;
        // Requested frame rate: the display refresh rate clamped to 60–120 Hz.
        final Display display = ((WindowManager) service.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // For example, 90 Hz stays at 90, 144 Hz becomes 120, and 50 Hz becomes 60.
        requestedHz = Math.max(60f, Math.min(120f, display.getRefreshRate()));
        // The thread is started before getLooper, which waits until the thread's looper exists.
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        renderHandler.post(new CursorSetupTask(this, service, cursorDp, mainHandler, failureTask));
    }

    public final void stop() {
        // stopped makes repeated calls no-ops and ends the frame loop on its next vsync.
        if (stopped) return;
        stopped = true;
        path = null;
        // Posted so the work runs on the render thread, after anything already queued there.
        renderHandler.post(new BackgroundTask(3, this));
    }

    /**
     * Runs on the render thread. It draws the arrow into a 40 dp buffer once; later frames only
     * change the position.
     */
    public final void createSurface(AccessibilityService service, int cursorDp) {
        final float density = service.getResources().getDisplayMetrics().density;
        // For example, density 3 gives a 120 px square buffer.
        final int pixels = (int) Math.ceil(40f * density);
        surfaceControl = WindowApi.setRgbaFormat(WindowApi
                        .setCursorName(WindowApi.newSurfaceControlBuilder())
                        .setBufferSize(pixels, pixels))
                .setOpaque(false)
                .build();
        transaction = WindowApi.newSurfaceTransaction();
        try {
            final Surface surface = WindowApi.createSurface(surfaceControl);
            try {
                // A null rectangle locks the whole buffer.
                final Canvas surfaceCanvas = surface.lockCanvas(null);
                try {
                    // Clears the buffer so that every pixel outside the arrow stays transparent.
                    surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    final Path cursorPath = new Path();
                    // The arrow is in a 28-unit box with its tip at (4, 2); at size 20 and density
                    // 3, its lowest point (y 30) lands at about 64 px, inside the 120 px buffer.
                    cursorPath.moveTo(4f, 2f);
                    cursorPath.lineTo(4f, 25f);
                    cursorPath.lineTo(10.2f, 19.5f);
                    cursorPath.lineTo(15.4f, 30f);
                    cursorPath.lineTo(19.7f, 27.9f);
                    cursorPath.lineTo(14.5f, 17.6f);
                    cursorPath.lineTo(22.7f, 17.1f);
                    cursorPath.close();
                    surfaceCanvas.save();
                    final float scale = cursorDp / 28f * density;
                    surfaceCanvas.scale(scale, scale);
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.8f);
                    surfaceCanvas.drawPath(cursorPath, paint);
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    surfaceCanvas.drawPath(cursorPath, paint);
                    surfaceCanvas.restore();
                } finally {
                    // Posting in finally hands the buffer back even if drawing throws.
                    surface.unlockCanvasAndPost(surfaceCanvas);
                }
            } finally {
                surface.release();
            }
            // The overlay is attached only after the buffer holds the arrow.
            OverlayAttacher.attachOverlay(service, surfaceControl);
            // The position is read here, so any moveTo issued before setup finished is honored.
            final PointF position = pendingPosition.get();
            WindowApi.showSurface(
                    OverlayCompat.setFrameRate(WindowApi.setTopLayer(transaction, surfaceControl)
                            .setPosition(surfaceControl, position.x, position.y), surfaceControl, requestedHz),
                    surfaceControl).apply();
        } catch (RuntimeException exception) {
            // Undo the partially created surface before reporting the failure.
            releaseSurface();
            // releaseSurface nulls its fields, so CursorSetupTask calling it again after this
            // rethrow does nothing more.
            throw exception;
        }
    }

    /**
     * The nested finally blocks release the surface and close the transaction even if the hide
     * transaction throws, and nulling both makes repeated calls harmless.
     */
    public final void releaseSurface() {
        try {
            if (surfaceControl != null) {
                try {
                    if (transaction != null) {
                        WindowApi.reparentSurface(WindowApi.hideSurface(transaction, surfaceControl), surfaceControl)
                                .apply();
                    }
                } finally {
                    surfaceControl.release();
                    surfaceControl = null;
                }
            }
        } finally {
            if (transaction != null) {
                transaction.close();
                transaction = null;
            }
        }
    }
}
