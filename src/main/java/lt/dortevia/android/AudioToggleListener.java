/*
 * Reacts to the audio switch: turning it off stops AudioService, and turning it on resets the
 * switch to off and shows a disclosure dialog whose accept button hands off to
 * MainDialogClickListener mode 0.
 */
package lt.dortevia.android;

import android.content.Intent;
import android.widget.CompoundButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class AudioToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // updatingAudioSwitch marks changes made by code, so those changes do not start or stop
        // audio.
        if (!activity.updatingAudioSwitch) {
            if (!checked) {
                activity.audioPending = false;
                activity.stopService(new Intent(activity, AudioService.class));
                return;
            }
            // The switch stays off until the disclosure dialog is accepted.
            activity.updatingAudioSwitch = true;
            compoundButton.setChecked(false);
            activity.updatingAudioSwitch = false;
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(R.string.audio_disclosure_title);
            builder.setMessage(R.string.audio_disclosure);
            builder.setPositiveButton(R.string.audio_request, new MainDialogClickListener(activity, 0));
            // Declining only dismisses the dialog, and the switch stays off.
            builder.setNegativeButton(R.string.not_now, null);
            builder.show();
        }
    }

    public AudioToggleListener(MainActivity activity) {
        this.activity = activity;
    }
}
