/*
 * Drives MainActivity's pairing flow under Robolectric and checks the rules PairingLink.parse
 * applies to a scanned link. The scan test clears Material's process-wide snackbar manager and
 * starts a bridge service through BridgeTest. It then registers a fake Wi-Fi network with a
 * private address and taps Scan three times, feeding each scanner result back through
 * onActivityResult and waiting for the message that result should show. The parse test feeds one
 * valid link, then a download link and a list of malformed links that must each be refused. The
 * service field links the scan test to the @After method, which destroys the bridge when it was
 * started.
 */
package lt.dortevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.zxing.client.android.Intents;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Scan button opens the scanner, and what it reads goes through PairingLink's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * 64 lowercase hex characters; the refused list reuses it upper-cased to show that only
     * lowercase keys pass.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * Only the scan test sets this; in the parse test it stays null, which the teardown checks
     * before destroying.
     */
    private ServiceController<BridgeService> service;

    @After
    public void stopTheService() {
        if (service != null) service.destroy();
    }

    @Test
    public void scanOpensTheScannerAndItsResultIsChecked() throws Exception {
        // Material's SnackbarManager is one object for the whole process: a snackbar an earlier
        // test class showed can still hold its place, and this test's messages would wait behind it.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"),
                "snackbarManager", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = BridgeTest.startBridge();
        Network wifi = ShadowNetwork.newInstance(7);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.5.20"), 24));
        shadowOf(connectivity).addNetwork(wifi, connectivity.getActiveNetworkInfo());
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        shadowOf(connectivity).setLinkProperties(wifi, link);
        // The activity was built before this network existed, so it is refreshed to read the
        // network again before the Scan button is checked.
        activity.refreshUi();

        assertTrue(activity.scanButton.isEnabled());
        // Plain text that is no link at all must end in the pair_invalid message.
        scan(activity, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "hello"));
        BridgeTest.await(() -> shows(activity, R.string.pair_invalid));
        // An https link to an .apk file is recognised as a download code rather than refused as
        // invalid, matching PairingLink.DownloadCode below.
        scan(activity, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT,
                "https://example.invalid/PhoneBridger.apk"));
        BridgeTest.await(() -> shows(activity, R.string.pair_download_code));
        // A cancelled scan that carries the "manual" extra switches to manual pairing, and the
        // address field is filled from the Wi-Fi address registered above.
        scan(activity, Activity.RESULT_CANCELED, new Intent().putExtra("manual", true));
        assertTrue(activity.manualPairing);
        assertEquals("192.168.5.20:47862", activity.addressText.getText().toString());
    }

    @Test
    public void pairingLinksMustNameAPrivateAddressAPortAndAKey() throws Exception {
        // Surrounding spaces are accepted, so the parser trims its input before reading the
        // fields.
        PairingLink link = PairingLink.parse(" phonebridger://pair?v=1&host=192.168.1.20&port=47870&key=" + KEY + " ");
        assertEquals("192.168.1.20", link.host);
        assertEquals(47870, link.port);
        assertEquals(KEY, link.key);
        // The scheme is matched without regard to case: "HTTP" with an .apk path still counts as a
        // download code.
        assertThrows(PairingLink.DownloadCode.class, () -> PairingLink.parse("HTTP://example.com/get/app.apk"));
        // In order: a public address, loopback, an octet with a leading zero, a port below 1024, a
        // port above 65535, an uppercase key, version 2, a repeated host, an unknown parameter, an
        // extra path, a fragment, and an https link that ends in .html rather than .apk.
        String[] refused = {
            "phonebridger://pair?v=1&host=8.8.8.8&port=47870&key=" + KEY,
            "phonebridger://pair?v=1&host=127.0.0.1&port=47870&key=" + KEY,
            "phonebridger://pair?v=1&host=10.0.0.010&port=47870&key=" + KEY,
            "phonebridger://pair?v=1&host=10.0.0.1&port=1023&key=" + KEY,
            "phonebridger://pair?v=1&host=10.0.0.1&port=65536&key=" + KEY,
            "phonebridger://pair?v=1&host=10.0.0.1&port=47870&key=" + KEY.toUpperCase(),
            "phonebridger://pair?v=2&host=10.0.0.1&port=47870&key=" + KEY,
            "phonebridger://pair?v=1&host=10.0.0.1&host=10.0.0.2&port=47870&key=" + KEY,
            "phonebridger://pair?v=1&host=10.0.0.1&port=47870&key=" + KEY + "&x=1",
            "phonebridger://pair/x?v=1&host=10.0.0.1&port=47870&key=" + KEY,
            "phonebridger://pair?v=1&host=10.0.0.1&port=47870&key=" + KEY + "#f",
            "https://example.com/app.apk.html",
        };
        for (String value : refused) {
            assertThrows(value, IllegalArgumentException.class, () -> PairingLink.parse(value));
        }
        // A key of 1030 characters with no host or port must still end in IllegalArgumentException
        // rather than any other failure.
        assertThrows(IllegalArgumentException.class, () -> PairingLink.parse("phonebridger://pair?v=1&key=" + "a".repeat(1030)));
    }

    /**
     * Taps Scan, and the scanner returns.
     */
    private static void scan(MainActivity activity, int resultCode, Intent data) {
        activity.scanButton.performClick();
        // The click must start the capture activity for a result, limited to QR codes, as the next
        // two assertions require.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PairingCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scan.intent.getStringExtra(Intents.Scan.FORMATS));
        // Returns the result under the request code the activity chose, so the activity's own
        // scan-result handling runs.
        shadowOf(activity).callOnActivityResult(scan.requestCode, resultCode, data);
    }

    /**
     * True when any TextView in the window contains the message's text, found by
     * ScreensTest.findText's depth-first walk.
     */
    private static boolean shows(Activity activity, int message) {
        return ScreensTest.findText(activity.getWindow().getDecorView(), activity.getString(message)) != null;
    }
}
