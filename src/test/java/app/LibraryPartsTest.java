/*
 * Checks two parts that callers get, under Robolectric: the precomputed icon size specs, and the
 * elevation overlay config read from the app's theme.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;

import app.ui.elevation.ElevationOverlayConfig;
import app.ui.sizes.IconSizeSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lt.dortevia.android.R;

/**
 * The library parts offered to callers.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    @Test
    public void iconSpecsSumTheirStrokes() {
        // The table holds 30 entries, indexed from 0 but named from 1, as the "24" expected from
        // index 23 shows.
        assertEquals(30, IconSizeSpec.SPECS.length);
        assertEquals(8, IconSizeSpec.SPECS[0].totalExtent);
        // The expected extent for entry 15 is (42 + 102) * 2 = 288.
        assertEquals((42 + 102) * 2, IconSizeSpec.SPECS[14].totalExtent);
        // Entry 24 has no shared width: only its two segments' lengths count.
        assertEquals(156 * 8 + 155 * 2, IconSizeSpec.SPECS[23].totalExtent);
        assertEquals("24", IconSizeSpec.SPECS[23].toString());
    }

    @Test
    public void elevationOverlayReadsTheAppTheme() {
        // The config is built from this themed context, so its values come from Theme_PhoneBridger
        // and not from the bare application.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_PhoneBridger);
        ElevationOverlayConfig config = new ElevationOverlayConfig(context);
        assertTrue(config.enabled);
        assertEquals(context.getColor(R.color.surface), config.surfaceColor);
        // defaultElevation is static, so it is read from the class and not from this config.
        assertEquals(5, ElevationOverlayConfig.defaultElevation);
        assertEquals(context.getResources().getDisplayMetrics().density, config.density, 0f);
    }
}
