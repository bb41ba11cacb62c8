/*
 * resize is the entry that builds the cursor. It hides any current one, tries a SurfaceCursor on
 * API 34 and above, and calls show() for the view cursor if that constructor throws. A surface
 * that fails later, during setup on its render thread, reports through CursorTask kind 0, which
 * stops it and calls show(). moveTo always records pendingX/pendingY first, so whichever backend
 * starts later begins at the last requested position. hide tears down both backends. The counters
 * shared with CursorFrameCallback feed diagnostics.
 */
package lt.dortevia.android;

import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import compat.OverlayCompat;

// The displayed cursor, one of two backends:
//   • SurfaceControl — API 34+, a surface attached as an accessibility overlay
//     and moved on its own render thread.
//   • Choreographer-paced view translation inside an accessibility overlay
//     window — used below API 34 or when the surface cursor fails.
// All entry points arrive on the main thread; backends report back via the handler.
public final class CursorOverlay {
    public final BridgeService service;
    public final WindowManager windowManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public FrameLayout layout;
    public CursorView view;
    public volatile boolean visible;
    /**
     * Cursor size in dp; the view scales its arrow by size / 28 × density.
     */
    public int size = 20;
    /**
     * Overlay window size in pixels, set only by resize and used by show for the window's layout
     * params.
     */
    public int width, height;
    /**
     * Ensures that at most one frameCallback is queued; it is set by scheduleFrame and cleared at
     * the start of doFrame.
     */
    public boolean frameScheduled;
    public CursorAnimation animation;
    public volatile long positionUpdates;
    /**
     * Holds microseconds despite the suffix; diagnostics converts it to milliseconds.
     */
    public volatile long maxVsyncGapMs;
    public long lastFrameTime;
    public volatile SurfaceCursor surfaceCursor;
    /**
     * Last requested position; it is kept while the cursor is hidden so that a new backend can
     * start there.
     */
    public volatile float pendingX, pendingY;
    public final CursorFrameCallback frameCallback = new CursorFrameCallback(this);
    public volatile String backend = "uninitialized"; // reported in diagnostics
    /**
     * Newest position for the view backend; each moveTo overwrites it and doFrame reads it.
     */
    public final AtomicReference<PointF> pendingPosition = new AtomicReference<>();
    public volatile long vsyncs;

    public CursorOverlay(BridgeService service, WindowManager windowManager) {
        this.service = service;
        this.windowManager = windowManager;
    }

    /**
     * Each teardown step checks its own state, so calling hide when nothing is shown only resets
     * the flags.
     */
    public final void hide() {
        visible = false;
        animation = null;
        frameScheduled = false;
        // Without this, a frame already queued would still run after the cursor was hidden.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        if (Build.VERSION.SDK_INT >= 34 && surfaceCursor != null) {
            surfaceCursor.stop();
            surfaceCursor = null;
        }
        if (layout != null) {
            windowManager.removeView(layout);
            layout = null;
        }
        view = null;
    }

    // Creates the view-backed cursor window and shows it at the last requested position.
    public final void show() {
        // Counters are reset so that diagnostics describe only this view window.
        lastFrameTime = 0;
        maxVsyncGapMs = 0;
        vsyncs = 0;
        positionUpdates = 0;
        view = new CursorView(this);
        // The view is a 40 dp square; for example, density 2.75 gives ceil(110) = 110 px. An arrow
        // of size 20 reaches about 21 dp, so it fits.
        final int pixels = (int) Math.ceil(40 * service.getResources().getDisplayMetrics().density);
        layout = new FrameLayout(service);
        // Lets the cursor view draw outside its own bounds within the layout.
        layout.setClipChildren(false);
        layout.addView(view, new FrameLayout.LayoutParams(pixels, pixels));
        // The window covers width × height and is neither focusable nor touchable, so input passes
        // through to whatever lies beneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        if (Build.VERSION.SDK_INT >= 28) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (Build.VERSION.SDK_INT >= 30) OverlayCompat.configureInsets(params);
        windowManager.addView(layout, params);
        visible = true;
        backend = "gpu-view";
        moveTo(pendingX, pendingY); // apply the position requested so far
    }

    public final void moveTo(float x, float y) {
        pendingX = x;
        pendingY = y;
        // While hidden, only the pending coordinates change; show or resize applies them later.
        if (!visible) return;
        final SurfaceCursor surface = surfaceCursor;
        if (Build.VERSION.SDK_INT >= 34 && surface != null) {
            // The render thread picks up the new position on its next frame.
            surface.pendingPosition.set(new PointF(x, y));
            return;
        }
        pendingPosition.set(new PointF(x, y));
        // CursorTask kind 1 calls scheduleFrame on the main handler; the frame that follows reads
        // pendingPosition.
        handler.post(new CursorTask(this,1));
    }

    // At most one callback in the choreographer queue; its doFrame reads the
    // latest position.
    public final void scheduleFrame() {
        if (!visible || view == null || frameScheduled) return;
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public final void resize(int newWidth, int newHeight) {
        // This is a no-op only when the cursor is visible at the same size; a hidden cursor is
        // rebuilt even if the size is unchanged.
        if (visible && width == newWidth && height == newHeight) return;
        hide();
        width = newWidth;
        height = newHeight;
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                // Only errors thrown by the constructor are caught here. Setup failures on the
                // render thread come back later through the CursorTask kind 0 passed in.
                surfaceCursor = new SurfaceCursor(service, size, handler, new CursorTask(this, 0));
                // visible is set before the surface exists, so moveTo stores the position in the
                // surface's pendingPosition, which createSurface reads when it first shows the
                // surface.
                visible = true;
                backend = "surface-control";
                moveTo(pendingX, pendingY);
                return;
            } catch (RuntimeException e) {
                if (surfaceCursor != null) surfaceCursor.stop();
                surfaceCursor = null;
                Log.w("PhoneBridger", "Small cursor surface unavailable", e);
            }
        }
        show();
    }

    // Cursor backend statistics for diagnostics.
    public final JSONObject diagnostics() {
        // volatile is read once, so a concurrent stop that sets it to null cannot change the
        // branch partway through.
        final SurfaceCursor surface = surfaceCursor;
        final JSONObject result = new JSONObject();
        if (Build.VERSION.SDK_INT >= 34 && surface != null) {
            try {
                result
                        .put("cursor_backend", "surface-control")
                        .put("cursor_position_updates", surface.positionUpdates)
                        .put("cursor_vsyncs", surface.vsyncCount)
                        .put("cursor_vsync_gap_max_ms", surface.maxVsyncGapMs / 1000.0)
                        .put("cursor_apply_max_ms", surface.maxApplyMs / 1000.0)
                        .put("cursor_requested_hz", surface.requestedHz)
                        .put("cursor_render_thread", surface.renderThread.isAlive())
                        .put("cursor_error", surface.error == null
                                ? "" : surface.error.getClass().getSimpleName());
            } catch (JSONException ignored) {
            }
            return result;
        }
        try {
            // backend keeps its last value after hide, so it can still read "gpu-view" or
            // "surface-control" when no cursor is shown.
            result
                    .put("cursor_backend", backend)
                    .put("cursor_position_updates", positionUpdates)
                    .put("cursor_vsyncs", vsyncs)
                    .put("cursor_vsync_gap_max_ms", maxVsyncGapMs / 1000.0)
                    .put("cursor_render_thread", false);
        } catch (JSONException ignored) {
        }
        return result;
    }
}
