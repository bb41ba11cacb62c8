package lt.dortevia.android;

import android.media.projection.MediaProjection;

/**
 * Stops the audio service when the system or the user ends the screen-capture projection.
 */
public final class AudioProjectionCallback extends MediaProjection.Callback {
    public final AudioService service;

    public AudioProjectionCallback(AudioService service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        service.stopSelf();
    }
}
