/*
 * Holds two static arrays of raw attribute resource ids, a seven-entry full set and a two-entry
 * compact set, both filled once at class load.
 */
package app.ui.theme;

public abstract class ThemeAttrs {

    public static final int[] fullAttrIds;

    public static final int[] compactAttrIds;

    static {
        fullAttrIds = new int[]{
            16842931,
            2130903730,
            2130903731,
            2130903732,
            2130903781,
            2130903791,
            2130903792,
        };

        compactAttrIds = new int[]{
            2130903715,
            2130904150,
        };
    }
}
