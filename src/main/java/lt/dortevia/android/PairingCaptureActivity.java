/*
 * Replaces the barcode scanner's default screen with the pairing layout and wires its back, manual
 * and torch buttons. It returns the layout's DecoratedBarcodeView for the parent CaptureActivity
 * to drive.
 */
package lt.dortevia.android;

import android.content.pm.PackageManager;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class PairingCaptureActivity extends CaptureActivity {
	public boolean scanning;

	@Override public final DecoratedBarcodeView initializeContent() {
		setContentView(R.layout.pb_pairing_scanner);
		findViewById(R.id.pb_scan_back).setOnClickListener(new ScannerButtonListener(this, 0));
		findViewById(R.id.pb_scan_manual).setOnClickListener(new ScannerButtonListener(this, 1));
		DecoratedBarcodeView view = findViewById(R.id.zxing_barcode_scanner);
		view.getStatusView().setVisibility(android.view.View.GONE);
		view.getViewFinder().setLaserVisibility(false);
		// The torch button stays disabled on devices without a camera flash.
		findViewById(R.id.pb_scan_torch).setEnabled(
				getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
		findViewById(R.id.pb_scan_torch).setOnClickListener(new TorchToggleListener(this, view));
		return view;
	}
}
