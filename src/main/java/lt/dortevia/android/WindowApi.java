/*
 * Holds static one-line wrappers around platform builders for window insets, audio playback
 * capture and SurfaceControl. Each method constructs one platform object or makes one builder or
 * transaction call and returns the result. The SurfaceControl helpers build a named RGBA surface
 * and queue reparent, layer and visibility changes on a transaction, which takes effect only when
 * the caller applies it.
 */
package lt.dortevia.android;

import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class WindowApi {
    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    /**
     * Starts from existing insets, so callers can override single inset types and keep the rest.
     */
    public static WindowInsets.Builder copyWindowInsetsBuilder(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static void applySystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void applyStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void applySystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }

    public static void applyMandatoryGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setMandatorySystemGestureInsets(insets);
    }

    public static void applyTappableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setTappableElementInsets(insets);
    }

    /**
     * The builder is tied to a granted MediaProjection; callers still add the usages or apps to
     * capture before building.
     */
    public static AudioPlaybackCaptureConfiguration.Builder createPlaybackCaptureBuilder(MediaProjection mediaProjection) {
        return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
    }

    public static SurfaceControl.Builder newSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    /**
     * The name labels the layer in system surface listings.
     */
    public static SurfaceControl.Builder setCursorName(SurfaceControl.Builder builder) {
        return builder.setName("PhoneBridger cursor");
    }

    /**
     * RGBA_8888 gives the surface an alpha channel, so pixels drawn into it can be transparent.
     */
    public static SurfaceControl.Builder setRgbaFormat(SurfaceControl.Builder builder) {
        return builder.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Drawing into this Surface fills the buffers shown by the given SurfaceControl.
     */
    public static Surface createSurface(SurfaceControl surfaceControl) {
        return new Surface(surfaceControl);
    }

    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    /**
     * A null parent detaches the layer from its current parent in the hierarchy.
     */
    public static SurfaceControl.Transaction reparentSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        return transaction.reparent(surfaceControl, null);
    }

    public static SurfaceControl.Transaction setTopLayer(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Integer.MAX_VALUE places the layer above every sibling that has a lower layer value.
        return transaction.setLayer(surfaceControl, Integer.MAX_VALUE);
    }

    public static SurfaceControl.Transaction showSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        return transaction.setVisibility(surfaceControl, true);
    }

    /**
     * Hiding only changes visibility; the surface stays allocated until it is released.
     */
    public static SurfaceControl.Transaction hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        return transaction.setVisibility(surfaceControl, false);
    }
}
