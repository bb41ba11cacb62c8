/*
 * Answers a dialog choice according to kind. Kinds 0 and 1 take the target as a BridgeService: 0
 * starts its cursor test and 1 copies its statistics to the clipboard. Every other kind takes the
 * target as an int array of theme modes, indexed by the chosen item. The theme path saves the mode
 * under "theme" in the "appearance" preferences, dismisses the dialog and then applies the mode as
 * the default night mode.
 */
package lt.dortevia.android;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Dialog answers with a target: 0 start the cursor test (BridgeService), 1 copy its figures
 * (BridgeService), 2 theme chosen (the stored values, int[]).
 */
public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Object target;
    public final int kind;

    public SettingsDialogClickListener(MainActivity activity, Object target, int kind) {
        this.activity = activity;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((BridgeService) target).startCursorTest(activity);
                return;
            case 1:
                activity.copyToClipboard(((BridgeService) target).cursorTestStatistics());
                return;
            default:
                // which is the chosen item's position, so the array needs one mode per listed
                // item, in list order; a position past its end throws.
                int mode = ((int[]) target)[which];
                activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putInt("theme", mode).apply();
                dialog.dismiss();
                AppCompatDelegate.setDefaultNightMode(mode);
        }
    }
}
