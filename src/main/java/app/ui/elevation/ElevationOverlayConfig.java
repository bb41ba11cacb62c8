package app.ui.elevation;

import android.content.Context;

import androidx.activity.v_2;

import colors.ColorAttrs;

import lt.dortevia.android.R;

public final class ElevationOverlayConfig {

    public static final int defaultElevation;

    public final boolean enabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayConfig(Context context) {
        this.enabled = v_2.S(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = ColorAttrs.resolveColor(context, R.attr.elevationOverlayColor, 0);
        this.accentColor = ColorAttrs.resolveColor(context, R.attr.elevationOverlayAccentColor, 0);
        this.surfaceColor = ColorAttrs.resolveColor(context, R.attr.colorSurface, 0);
        // Display scale factor, copied once here; later configuration changes do not update this
        // field.
        this.density = context.getResources().getDisplayMetrics().density;
    }

    static {
        // Math.round on a double returns a long, 5 here, which is then narrowed to int.
        defaultElevation = (int) Math.round(5.1000000000000005);
    }
}
