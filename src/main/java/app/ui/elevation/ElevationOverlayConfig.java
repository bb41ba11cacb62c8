/*
 * Copies the theme's elevation-overlay flag, overlay and accent colors, surface color and the
 * display density from a Context into final fields, once, at construction. A static default
 * elevation is computed once when the class loads and does not depend on any Context.
 */
package app.ui.elevation;

import android.content.Context;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import lt.dortevia.android.R;

public final class ElevationOverlayConfig {

    public static final int defaultElevation;

    public final boolean enabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayConfig(Context context) {
        // Resolves to false when the theme does not define the attribute.
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        // Here and in the next two lines, an attribute the theme lacks yields color 0.
        this.overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.accentColor = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    static {
        // Math.round returns a long here, so the int cast is needed; 5.1000000000000005 rounds to
        // 5.
        defaultElevation = (int) Math.round(5.1000000000000005);
    }
}
