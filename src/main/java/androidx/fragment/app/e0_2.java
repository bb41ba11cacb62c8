package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import lt.dortevia.android.MainActivity;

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
            activity.showDestination(0);
        } else {
            activity.finish();
        }
    }
}
