/*
 * Checks MainActivity's screens under Robolectric at a phone-sized 411 by 891 dp configuration. It
 * covers the Connection screen's starting state and moves through the bottom bar, the toolbar menu
 * and back presses, with a wide landscape configuration checked for the navigation rail. The
 * Settings rows tested are theme, language, diagnostics and licenses. JUnit creates a new instance
 * for each test, so each test gets a fresh activity from the field initializers, and @After takes
 * it through pause, stop and destroy. Rows are reached by walking the view tree for a clickable
 * TextView with matching text, and dialog choices by clicking an item in the latest AlertDialog's
 * list. findView and findText are package-visible, and PairingTest reuses findText.
 */
package lt.dortevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigationrail.NavigationRailView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens a user moves between: Connection, moving around and Settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ScreensTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void closeTheActivity() {
        // AppCompat keeps live activities in a static list; a closed one is not recreated later.
        controller.pause().stop().destroy();
    }

    @Test
    public void opensOnTheConnectionScreenWithItsSetup() {
        // Destination 0 is the Connection screen; the back test below returns to 0 with
        // nav_connection selected.
        assertEquals(0, activity.destination);
        assertEquals(activity.getString(R.string.headline), activity.statusView.getText().toString());
        assertEquals(activity.getString(R.string.permission_disabled), activity.permissionStatusText.getText().toString());
        assertEquals(activity.getString(R.string.not_ready), activity.connectionStatus.getText().toString());
        assertEquals(View.VISIBLE, activity.setupSection.getVisibility());
        // The expected Wi-Fi line follows LocalNetwork.address, so the test holds whether or not
        // Robolectric reports a local address.
        assertEquals(activity.getString(LocalNetwork.address(activity) == null ? R.string.wifi_missing : R.string.wifi_ready),
                activity.wifiStatusText.getText().toString());
        // At start only the setup section shows; the pairing and approval sections stay hidden.
        assertEquals(View.GONE, activity.pairSection.getVisibility());
        assertEquals(View.GONE, activity.approvalSection.getVisibility());
    }

    @Test
    public void bottomBarToolbarAndBackMoveBetweenScreens() {
        assertTrue(activity.navBar instanceof BottomNavigationView);
        // Selecting Settings in the bar sets destination 3.
        activity.navBar.setSelectedItemId(R.id.nav_settings);
        assertEquals(3, activity.destination);
        // The first toolbar menu item leads to destination 2; performIdentifierAction with flag 0
        // acts like a tap on it.
        activity.toolbar.getMenu().performIdentifierAction(activity.toolbar.getMenu().getItem(0).getItemId(), 0);
        assertEquals(2, activity.destination);
        // Back from a non-Connection destination returns to Connection and reselects its bar item;
        // a second back from Connection finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, activity.destination);
        assertEquals(R.id.nav_connection, activity.navBar.getSelectedItemId());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-land")
    public void wideScreensGetTheRail() {
        // At 900 dp wide in landscape, the layout swaps the bottom bar for a NavigationRailView.
        assertTrue(activity.navBar instanceof NavigationRailView);
    }

    @Test
    public void settingsChangeAppearanceAndLanguage() {
        activity.navBar.setSelectedItemId(R.id.nav_settings);
        click(activity.getString(R.string.appearance));
        // Appearance item 2 sets night mode on and is saved as theme 2 in the "appearance"
        // preferences.
        chooseItem(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(2, activity.getSharedPreferences("appearance", 0).getInt("theme", 0));
        click(activity.getString(R.string.language));
        // Language item 0 is applied as "lt" through LocaleManager and saved as the "language"
        // preference.
        chooseItem(0);
        assertEquals("lt", activity.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        assertEquals("lt", activity.getSharedPreferences("appearance", 0).getString("language", ""));
    }

    @Test
    public void settingsCopyDiagnosticsAndOpenLicenses() {
        activity.navBar.setSelectedItemId(R.id.nav_settings);
        click(activity.getString(R.string.diagnostics_copy));
        String copied = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // Only the start of the copied text is compared, built from the format with the version,
        // device fields and the status strings a fresh activity shows.
        assertTrue(copied, copied.startsWith(activity.getString(R.string.diagnostics_format, "1.0", Build.MANUFACTURER,
                Build.MODEL, Build.VERSION.RELEASE, 35, activity.getString(R.string.permission_disabled),
                activity.getString(R.string.waiting), activity.getString(R.string.audio_off))));
        click(activity.getString(R.string.licenses));
        // Robolectric records the started intent without launching it, so the test builds
        // LegalActivity itself from that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), started.getComponent().getClassName());
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, started).setup().get();
        // findText returns the full text of the first TextView containing "Apache License", so the
        // other licence names must be in that same view.
        String text = findText(legal.getWindow().getDecorView(), "Apache License");
        assertTrue(text.contains("ISC License") && text.contains("SIL Open Font License"));
    }

    private void click(String text) {
        View view = findView(activity.getWindow().getDecorView(), text);
        // Fails with the label when no clickable view has this text, or when the click has no
        // handler.
        assertTrue(text, view != null && view.performClick());
    }

    private static void chooseItem(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt assumes the item at this position is laid out as a child of the list; the
        // dialog must close once a choice is made.
        list.performItemClick(list.getChildAt(position), position, position);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    static View findView(View view, String text) {
        // Matches only a clickable TextView whose whole text equals the label, so plain labels and
        // partial matches are passed over.
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order; the first match wins, and null comes back when
                // nothing matches.
                View found = findView(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String findText(View view, String start) {
        // Unlike findView, this matches any TextView containing the text, clickable or not, and
        // returns the whole text instead of the view.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(start)) return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String found = findText(((android.view.ViewGroup) view).getChildAt(i), start);
                if (found != null) return found;
            }
        }
        return null;
    }
}
