package lt.dortevia.android;

import androidx.activity.OnBackPressedCallback;

/**
 * MainActivity's back callback: back from Audio (1) or Help (2) returns to Connection; anywhere
 * else back leaves the app.
 */
public final class MainBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public MainBackCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.destination == 1 || activity.destination == 2) {
            activity.navBar.getMenu().findItem(R.id.nav_connection).setChecked(true);
            activity.showDestination(0);
        } else {
            activity.finish();
        }
    }
}
