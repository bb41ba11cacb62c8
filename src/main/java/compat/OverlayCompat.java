package compat;

import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowManager;

/**
 * Overlay window and surface calls of newer APIs: callers check the version.
 */
public final class OverlayCompat {
    /**
     * API 30: the overlay ignores the system bars, so it covers the whole screen.
     */
    public static void configureInsets(WindowManager.LayoutParams params) {
        params.setFitInsetsTypes(0);
    }

    public static SurfaceControl.Transaction setFrameRate(SurfaceControl.Transaction transaction,
            SurfaceControl surfaceControl, float hz) {
        return transaction.setFrameRate(surfaceControl, hz, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }
}
