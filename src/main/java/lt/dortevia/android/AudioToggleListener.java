package lt.dortevia.android;

import android.content.Intent;
import android.widget.CompoundButton;

public final class AudioToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The flag is set while the code flips the switch itself, so that change does not re-enter
        // this listener.
        if (!activity.updatingAudioSwitch) {
            if (!checked) {
                // Turning the switch off stops AudioService at once and clears any pending start.
                activity.audioPending = false;
                activity.stopService(new Intent(activity, AudioService.class));
                return;
            }
            // The switch stays off until the disclosure dialog is accepted.
            activity.updatingAudioSwitch = true;
            compoundButton.setChecked(false);
            activity.updatingAudioSwitch = false;
            x1.b_2 builder = new x1.b_2(activity);
            builder.f(R.string.audio_disclosure_title);
            ((f.b_2) builder.b).f = ((f.b_2) builder.b).a.getText(R.string.audio_disclosure);
            builder.d(R.string.audio_request, new MainDialogClickListener(activity, 0));
            builder.c(R.string.not_now);
            builder.b();
        }
    }

    public AudioToggleListener(MainActivity mainActivity) {
        activity = mainActivity;
    }
}
