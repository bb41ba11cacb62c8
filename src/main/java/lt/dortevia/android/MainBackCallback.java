package lt.dortevia.android;

import androidx.activity.OnBackPressedCallback;

/**
 * MainActivity's back callback: back from Audio or Help returns to Connection; anywhere else back
 * leaves the app.
 */
public final class MainBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public MainBackCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.destination == MainActivity.DESTINATION_AUDIO
                || activity.destination == MainActivity.DESTINATION_HELP) {
            activity.navBar.getMenu().findItem(R.id.nav_connection).setChecked(true);
            activity.showDestination(MainActivity.DESTINATION_HOME);
        } else {
            activity.finish();
        }
    }
}
