package lt.dortevia.android;

import android.accessibilityservice.AccessibilityService;
import android.view.Display;
import android.view.SurfaceControl;

// Attaches a surface as an accessibility overlay on the default display (API 34+).
public abstract class OverlayAttacher {
    public static void attachOverlay(AccessibilityService service, SurfaceControl control) {
        // This call requires API 34.
        service.attachAccessibilityOverlayToDisplay(Display.DEFAULT_DISPLAY, control);
    }
}
