package lt.dortevia.android;

import android.content.Context;
import android.content.Intent;

/**
 * Intents for the app's own services.
 */
public final class ServiceIntent {
    /**
     * An AudioService intent carrying the screen-capture consent: its result code and data.
     */
    public static Intent audio(Context context, String action, int resultCode, Intent data) {
        return new Intent(context, AudioService.class).setAction(action)
                .putExtra("result", resultCode).putExtra("projection", data);
    }
}
