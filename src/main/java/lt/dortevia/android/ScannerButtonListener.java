package lt.dortevia.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Scanner screen buttons: 0 back closes it, 1 returns asking for manual pairing.
 */
public final class ScannerButtonListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;

    public ScannerButtonListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 1) activity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("manual", true));
        activity.finish();
    }
}
