/*
 * Dispatches main-screen button clicks by actionId. These cover navigation between destinations,
 * permission and settings screens, and dialogs for theme, language, forgetting the pairing and a
 * cursor test. They also cover pairing controls and clipboard copies. Most actions delegate to
 * MainActivity, PermissionGuide or the running BridgeService instance; cases 1, 4, 14 and 15 check
 * that instance for null first.
 */
package lt.dortevia.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Arrays;

/**
 * One listener type shared by many buttons. actionId chooses the action, and any id not listed
 * opens the Audio destination.
 */
public final class MainMenuClickListener implements View.OnClickListener {
    public final int actionId;
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        // Used only by the theme dialog to mark the currently stored theme.
        int selectedTheme;
        // Some ids share an action: 0 and 3 open app settings, 2 and 5 request permissions, and 10
        // and 16 open help.
        switch (actionId) {
            case 0:
                PermissionGuide.appSettings(activity);
                return;
            case 1:
                // If the package lookup fails, packageInfo stays null and the version is left
                // blank in the summary.
                PackageInfo packageInfo = null;
                try {
                    packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                // The summary combines app version, device maker and model, Android release and
                // SDK level, permission status, connection state and audio state.
                String summary = activity.getString(R.string.diagnostics_format, packageInfo != null ? packageInfo.versionName : "", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, PermissionGuide.status(activity), activity.getString(MainActivity.isConnected() ? R.string.connected : R.string.waiting), activity.getString(AudioService.active ? R.string.audio_on : R.string.audio_off));
                BridgeService service = BridgeService.instance;
                // Cursor test statistics are added only when the bridge service is running.
                if (service != null) {
                    summary = summary + "\nCursor test: " + service.cursorTestStatistics();
                }
                activity.copyToClipboard(summary);
                return;
            case 2:
                PermissionGuide.request(activity);
                return;
            case 3:
                PermissionGuide.appSettings(activity);
                return;
            case 4:
                BridgeService testService = BridgeService.instance;
                // Without the bridge service, the snackbar text is chosen from the current
                // permission state instead of opening the test dialog.
                if (testService == null) {
                    activity.showSnackbar(PermissionGuide.unavailableResource(activity.permissionTracker.state()));
                    return;
                }
                MaterialAlertDialogBuilder testBuilder = new MaterialAlertDialogBuilder(activity);
                testBuilder.setTitle(R.string.cursor_test_title);
                testBuilder.setMessage(R.string.cursor_test_confirm);
                testBuilder.setNegativeButton(R.string.not_now, null);
                // The service captured here is the one the test runs on when the user confirms.
                testBuilder.setPositiveButton(R.string.cursor_test_start, new SettingsDialogClickListener(activity, testService, 0));
                testBuilder.show();
                return;
            case 5:
                PermissionGuide.request(activity);
                return;
            case 6:
                activity.showDestination(MainActivity.DESTINATION_HOME);
                return;
            case 7:
                // When no theme has been stored, the default is to follow the system setting.
                int themeMode = activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).getInt("theme", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                // Stored theme values in the order of the dialog items: system, light, dark.
                int[] themes = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};
                // Any stored value other than light or dark, including the default, selects item 0
                // (system).
                if (themeMode == themes[1]) {
                    // For example, a stored MODE_NIGHT_NO selects item 1 (light), and a stored
                    // MODE_NIGHT_YES selects item 2 (dark).
                    selectedTheme = 1;
                } else {
                    selectedTheme = themeMode == themes[2] ? 2 : 0;
                }
                MaterialAlertDialogBuilder themeBuilder = new MaterialAlertDialogBuilder(activity);
                themeBuilder.setTitle(R.string.appearance);
                String[] themeItems = {activity.getString(R.string.theme_system), activity.getString(R.string.theme_light), activity.getString(R.string.theme_dark)};
                // The listener receives the themes array so that a chosen item index maps back to
                // the value to store.
                SettingsDialogClickListener themeListener = new SettingsDialogClickListener(activity, themes, 2);
                themeBuilder.setSingleChoiceItems(themeItems, selectedTheme, themeListener);
                themeBuilder.setNegativeButton(R.string.close, null);
                themeBuilder.show();
                return;
            case 8:
                MaterialAlertDialogBuilder languageBuilder = new MaterialAlertDialogBuilder(activity);
                languageBuilder.setTitle(R.string.language);
                String[] languageItems = {activity.getString(R.string.language_lt), activity.getString(R.string.language_en)};
                SharedPreferences appearance = activity.getSharedPreferences("appearance", Context.MODE_PRIVATE);
                MainDialogClickListener languageListener = new MainDialogClickListener(activity, 1);
                // A stored "en", or no stored value since "en" is the default, checks item 1
                // (English); any other stored value checks item 0.
                languageBuilder.setSingleChoiceItems(languageItems,
                        appearance.getString("language", "en").equals("en") ? 1 : 0, languageListener);
                languageBuilder.setNegativeButton(R.string.close, null);
                languageBuilder.show();
                return;
            case 9:
                MaterialAlertDialogBuilder forgetBuilder = new MaterialAlertDialogBuilder(activity);
                forgetBuilder.setTitle(R.string.forget_title);
                forgetBuilder.setMessage(R.string.forget_body);
                // Forgetting takes effect only through the positive button, in
                // MainDialogClickListener mode 2.
                forgetBuilder.setPositiveButton(R.string.forget, new MainDialogClickListener(activity, 2));
                forgetBuilder.setNegativeButton(R.string.not_now, null);
                forgetBuilder.show();
                return;
            case 10:
                activity.showDestination(MainActivity.DESTINATION_HELP);
                return;
            case 11:
                activity.startActivity(new Intent(activity, LegalActivity.class));
                return;
            case 12:
                // Opens an external help page; if no app can handle it or the start is refused, a
                // snackbar is shown instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/android/answer/12623953"));
                try {
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    activity.showSnackbar(R.string.app_info);
                    return;
                }
            case 13:
                activity.pairingModel.approve();
                return;
            case 14:
                BridgeService pauseService = BridgeService.instance;
                if (pauseService != null) {
                    // Pause state is flipped from isPaused(), and control availability is then
                    // updated.
                    pauseService.paused = !pauseService.isPaused();
                    pauseService.updateControlAvailable(true);
                    activity.refreshUi();
                    return;
                }
                return;
            case 15:
                BridgeService disconnectService = BridgeService.instance;
                if (disconnectService != null) {
                    // The UI is refreshed even when no service exists, so the screen reflects the
                    // current state.
                    disconnectService.disconnect();
                }
                activity.refreshUi();
                return;
            case 16:
                activity.showDestination(MainActivity.DESTINATION_HELP);
                return;
            case 17:
                Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                try {
                    activity.startActivity(wifiIntent);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    activity.showSnackbar(R.string.app_info);
                    return;
                }
            case 18:
                ScanOptions options = new ScanOptions();
                // The scan accepts QR codes only, with the beep off, the app's own capture
                // activity, and orientation left unlocked.
                options.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
                options.addExtra("BEEP_ENABLED", false);
                options.setCaptureActivity(PairingCaptureActivity.class);
                String message = activity.getString(R.string.scan_prompt);
                if (message != null) {
                    options.addExtra("PROMPT_MESSAGE", message);
                }
                options.addExtra("SCAN_ORIENTATION_LOCKED", false);
                activity.scanLauncher.launch(options);
                return;
            case 19:
                // Toggles between the manual pairing form and the scanner view.
                activity.manualPairing = !activity.manualPairing;
                activity.refreshUi();
                return;
            case 20:
                // Copies whatever the address and code views currently show.
                activity.copyToClipboard(activity.addressText.getText().toString());
                return;
            case 21:
                activity.copyToClipboard(activity.codeText.getText().toString());
                return;
            default:
                activity.showDestination(MainActivity.DESTINATION_AUDIO);
                return;
        }
    }

    /**
     * actionId chooses the branch in onClick; an id that no case lists falls to the default.
     */
    public MainMenuClickListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }
}
