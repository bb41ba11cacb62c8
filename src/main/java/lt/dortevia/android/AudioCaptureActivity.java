package lt.dortevia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A screen without a view that ends audio capture: ACTION_STOP stops AudioService and finishes.
 */
public final class AudioCaptureActivity extends Activity {
    public static final String ACTION_STOP = "lt.dortevia.android.audio.STOP";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ACTION_STOP.equals(getIntent().getAction())) stopService(new Intent(this, AudioService.class));
        finish();
    }
}
