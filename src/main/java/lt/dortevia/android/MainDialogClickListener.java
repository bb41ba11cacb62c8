package lt.dortevia.android;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

/**
 * Dialog answers on the main screen: 0 audio disclosure accepted, 1 language chosen, 2 forget
 * confirmed.
 */
public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public MainDialogClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // Accepting turns the audio switch on, which starts the request.
                if (activity.audioSwitch != null) activity.audioSwitch.setChecked(true);
                return;
            case 1:
                // Items: 0 Lithuanian, 1 English.
                String language = which == 0 ? "lt" : "en";
                activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putString("language", language).apply();
                dialog.dismiss();
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language));
                return;
            default:
                activity.pairingModel.forget();
        }
    }
}
