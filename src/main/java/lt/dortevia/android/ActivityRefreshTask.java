/*
 * Refreshes the activity's UI on its handler: mode 0 runs once and also clears the pending-audio
 * flag, while any other mode reposts itself every 500 ms.
 */
package lt.dortevia.android;

public final class ActivityRefreshTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.audioPending = false;
                activity.refreshUi();
                return;
            default:
                activity.refreshUi();
                // Runs again while the activity is resumed; onPause removes it.
                activity.handler.postDelayed(this, 500);
                return;
        }
    }

    public ActivityRefreshTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
