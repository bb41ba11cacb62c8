package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import lt.dortevia.android.MainActivity;
import lt.dortevia.android.R;

/**
 * MainActivity's back callback: back from Audio (1) or Help (2) returns to Connection; anywhere
 * else back leaves the app.
 */
public final class e0_2 extends OnBackPressedCallback {
    public final MainActivity activity;

    public e0_2(MainActivity activity) {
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
