/*
 * Handles the results of three activity launchers, and mode decides which result type the object
 * is cast to. Screen-capture consent starts AudioService with the projection data and a start
 * deadline, then schedules a one-shot refresh that clears audioPending. Microphone permission goes
 * on to requestAudioCapture, and a QR scan either submits the scanned text or opens manual
 * pairing. Every refusal path clears audioPending, shows a snackbar and refreshes the UI, so the
 * audio switch does not stay waiting.
 */
package lt.dortevia.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.journeyapps.barcodescanner.ScanIntentResult;

import java.util.Map;

// Mode 2: screen capture consent, mode 3: microphone permission, otherwise the pairing scan result.
public final class ActivityResultHandler implements ActivityResultCallback {
    public final int mode;
    public final MainActivity activity;

    @Override
    public void onActivityResult(Object obj) {
        // True only when the scan returned no contents and the launching intent carried the
        // boolean extra "manual" set to true.
        boolean manual;
        switch (mode) {
            case 2:
                // The cast assumes this handler was registered for the matching launcher; any
                // other result type throws ClassCastException here.
                ActivityResult result = (ActivityResult) obj;
                // Consent counts only when the result code is RESULT_OK, the data Intent is present
                // and the bridge is still connected; anything else is handled as a cancel.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && MainActivity.isConnected()) {
                    Intent service = new Intent(activity, AudioService.class)
                            .putExtra("result", result.getResultCode())
                            .putExtra("projection", result.getData());
                    try {
                        // The deadline is the current uptime plus 3000 ms, so an uptime of 10000
                        // gives 13000.
                        activity.audioStartDeadline = SystemClock.uptimeMillis() + 3000L;
                        activity.startService(service);
                    } catch (RuntimeException ignored) {
                        activity.audioPending = false;
                        AudioService.startFailed = true;
                        activity.showSnackbar(R.string.audio_capture_error);
                    }
                    // The mode 0 task runs 1800 ms later and clears audioPending whether or not
                    // the service started.
                    activity.handler.postDelayed(new ActivityRefreshTask(activity, 0), 1800L);
                    return;
                }
                activity.audioPending = false;
                activity.showSnackbar(R.string.audio_cancelled);
                activity.refreshUi();
                return;
            case 3:
                Map<String, Boolean> grants = (Map<String, Boolean>) obj;
                // The bridge must still be connected to go on to capture.
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && MainActivity.isConnected()) {
                    activity.requestAudioCapture();
                } else {
                    activity.audioPending = false;
                    activity.showSnackbar(R.string.audio_permission_denied);
                    activity.refreshUi();
                }
                return;
            default:
                ScanIntentResult scan = (ScanIntentResult) obj;
                // Only an empty scan looks at the original intent; a scan with contents always
                // leaves manual false.
                if (scan.getContents() == null) {
                    Intent original = scan.getOriginalIntent();
                    manual = original != null && original.getBooleanExtra("manual", false);
                } else {
                    manual = false;
                }
                String contents = scan.getContents();
                if (contents != null) {
                    activity.submitPairing(contents);
                    return;
                } else if (manual) {
                    activity.manualPairing = true;
                    activity.showDestination(MainActivity.DESTINATION_HOME);
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * The mode must match the launcher this handler is registered with, because onActivityResult
     * casts its argument by mode.
     */
    public ActivityResultHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
