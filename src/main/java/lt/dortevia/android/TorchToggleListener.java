/*
 * Toggles the barcode view's torch on each click. The on flag starts false, so the first click
 * turns the torch on.
 */
package lt.dortevia.android;

import android.app.Activity;
import android.view.View;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Turns the scanner's torch on and off.
 */
public final class TorchToggleListener implements View.OnClickListener {
    public final Activity activity;
    public final DecoratedBarcodeView barcodeView;
    public boolean on;

    public TorchToggleListener(Activity activity, DecoratedBarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
    }

    @Override
    public void onClick(View view) {
        // The flag flips before the call, so it holds the state just asked for, whatever the
        // camera does.
        on = !on;
        if (on) barcodeView.setTorchOn();
        else barcodeView.setTorchOff();
    }
}
