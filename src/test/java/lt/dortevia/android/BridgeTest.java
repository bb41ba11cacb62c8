/*
 * Tests control consent and its status, the TLS server's stored identity, and pairing, with a
 * loopback client standing in for the PC. startBridge marks consent, creates BridgeService, calls
 * onServiceConnected by hand and waits for its listening flag. The audio and control tests reuse
 * it, together with await and Pc. The phone does its work on the main looper, so await keeps
 * idling that looper while it polls, and Pc.next reads on its own thread for the same reason. A Pc
 * sends its hello when constructed, and next skips any lines until a message with the requested op
 * arrives.
 */
package lt.dortevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import androidx.lifecycle.ViewModelProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The bridge: control consent and its status, the TLS server and its identity, and approving a
 * PC, with a loopback client in the PC's place.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The application context, through which shared preferences and secure settings are read and
     * written.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<BridgeService> controller;

    @After
    public void stopTheService() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void enableControlAsksConsentSavesItAndOpensAccessibilitySettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.enableControlButton.performClick();
        // The latest dialog is the control disclosure; its positive button stands for the user's
        // consent.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings activity does not appear at once, so the looper is run until something has
        // been started.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(PermissionGuide.consented(activity));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void controlStatusFollowsTheSystemSetting() {
        // The state steps through DISABLED, CONSENT, STARTING and RUNNING as the system setting,
        // the stored consent and the connected service are added one at a time.
        assertEquals(PermissionGuide.State.DISABLED, PermissionGuide.state(context));
        // The secure setting is a colon-separated list of flattened components. The app's service
        // is second here, so it has to be found inside the list.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Service:lt.dortevia.android/.BridgeService");
        assertEquals(PermissionGuide.State.CONSENT, PermissionGuide.state(context));
        consent();
        assertEquals(PermissionGuide.State.STARTING, PermissionGuide.state(context));
        controller = Robolectric.buildService(BridgeService.class).create();
        // Robolectric does not connect accessibility services by itself, so the system's callback
        // is made by hand.
        controller.get().onServiceConnected();
        assertEquals(PermissionGuide.State.RUNNING, PermissionGuide.state(context));
        assertEquals(R.string.permission_running, PermissionGuide.statusResource(PermissionGuide.State.RUNNING));
    }

    @Test
    public void serverKeepsItsIdentityAcrossRestartsAndAnswersIdentity() throws Exception {
        BridgeService service = startService();
        String fingerprint = service.fingerprint;
        // The fingerprint is 64 lowercase hex characters; it is passed as the message so a failure
        // shows it.
        assertTrue(fingerprint, fingerprint.matches("[0-9a-f]{64}"));
        // The identity provider answers with one row whose first column is the server's
        // fingerprint.
        try (Cursor cursor = new ConnectionIdentityProvider().query(Uri.parse("content://lt.dortevia.android.identity/identity"),
                null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(fingerprint, cursor.getString(0));
        }
        controller.destroy();
        // After the service is destroyed, this query (made here to another authority) returns no
        // row.
        try (Cursor cursor = new ConnectionIdentityProvider().query(Uri.parse("content://x/identity"), null, null, null, null)) {
            assertFalse(cursor.moveToFirst());
        }
        // A fresh service comes back with the same fingerprint, so the identity is stored rather
        // than made anew on each start.
        assertEquals(fingerprint, startService().fingerprint);
    }

    @Test
    public void approvedPcGetsATokenAndReconnectsWithoutAskingUntilForgotten() throws Exception {
        BridgeService service = startService();
        PairingViewModel model = new ViewModelProvider(Robolectric.buildActivity(MainActivity.class).setup().get())
                .get(PairingViewModel.class);
        // A hello without a token goes to approval: the PC gets pending, and the service records
        // the name and the peer address.
        Pc pc = new Pc("{\"op\":\"hello\",\"name\":\"Desk PC\"}");
        pc.next("pending");
        // The service takes the hello asynchronously, so its pending flag is polled before
        // approving.
        await(service::hasPending);
        assertEquals("Desk PC", service.clientName);
        assertEquals("127.0.0.1", service.clientAddress);
        model.approve();
        String token = pc.next("approved").getString("token");
        pc.next("ready");
        // The view model reaches SAVED only after the approval, and the token and name then sit in
        // the bridge preferences.
        await(() -> model.state.getValue().phase == PairingViewModel.Phase.SAVED);
        assertTrue(service.isConnected());
        assertEquals(token, context.getSharedPreferences("bridge", 0).getString("clientToken", ""));
        assertEquals("Desk PC", context.getSharedPreferences("bridge", 0).getString("clientName", ""));

        // The saved token lets the same PC straight to ready with no new approval.
        Pc again = new Pc("{\"op\":\"hello\",\"name\":\"Desk PC\",\"token\":\"" + token + "\"}");
        again.next("ready");
        // A different token is treated as a new PC: it waits for approval, and rejecting it
        // disconnects it.
        Pc stranger = new Pc("{\"op\":\"hello\",\"name\":\"Other\",\"token\":\"" + token.replace('a', 'b') + "\"}");
        stranger.next("pending");
        await(service::hasPending);
        model.reject();
        stranger.next("disconnect");

        Pc trusted = new Pc("{\"op\":\"hello\",\"name\":\"Desk PC\",\"token\":\"" + token + "\"}");
        trusted.next("ready");
        await(service::isConnected);
        // The forget action drops the connected PC and clears the saved pairing, so its token no
        // longer counts.
        service.onStartCommand(new android.content.Intent(BridgeService.ACTION_FORGET_PAIRING), 0, 1);
        trusted.next("disconnect");
        assertFalse(PairingStore.saved(context));
    }

    /**
     * Writes the same disclosure flag that startBridge sets.
     */
    private void consent() {
        context.getSharedPreferences("dortevia_permission", 0).edit().putBoolean("control_disclosure_v1", true).commit();
    }

    private BridgeService startService() {
        controller = startBridge();
        return controller.get();
    }

    /**
     * Control consent given, and the system connects the service: its server listens.
     */
    static ServiceController<BridgeService> startBridge() {
        // The view-model factory keeps the first Application of the process: an earlier test's,
        // whose folder is gone.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // Consent is stored first, since without it the connected service would not reach RUNNING.
        RuntimeEnvironment.getApplication().getSharedPreferences("dortevia_permission", 0).edit()
                .putBoolean("control_disclosure_v1", true).commit();
        ServiceController<BridgeService> controller = Robolectric.buildService(BridgeService.class).create();
        controller.get().onServiceConnected();
        // The server comes up asynchronously, so callers wait until it accepts before connecting.
        await(() -> controller.get().listening);
        return controller;
    }

    /**
     * Polls for up to 10 s and fails with "timed out" after that. Between checks it idles the main
     * looper for 5 ms and then sleeps 5 ms, so posted work runs and the looper clock keeps pace
     * with real time.
     */
    static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main looper runs, and its clock moves on with the real one.
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The PC's side of the bridge: TLS to the phone's port, one JSON line each way.
     */
    static final class Pc {
        /**
         * The TLS socket to the bridge port, kept so tests can write to it or close it.
         */
        final SSLSocket socket;
        final BufferedReader input;

        Pc(String hello) throws Exception {
            // Connects to the bridge port on loopback, accepting the phone's certificate whatever
            // it is.
            socket = (SSLSocket) trustAll().getSocketFactory().createSocket("127.0.0.1", BridgeService.PORT);
            // A phone that never answers ends the read after 10 s; next then fails instead of
            // hanging.
            socket.setSoTimeout(10_000);
            input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The hello is the first line of every connection, so it is sent as part of
            // construction.
            send(hello);
        }

        /**
         * TLS that takes the phone's certificate, whichever it is.
         */
        static SSLContext trustAll() throws Exception {
            // Null key managers mean no client certificate is offered; the null random source
            // selects the default one.
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String type) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    // No issuers are named, and no chain is checked either way.
                    return new X509Certificate[0];
                }
            }}, null);
            return tls;
        }

        /**
         * One message is one JSON object ending in a newline, flushed so the phone sees it at
         * once.
         */
        void send(String line) throws Exception {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }

        /**
         * The phone's next message of the given op, read while the main looper keeps running.
         */
        JSONObject next(String op) throws Exception {
            // A one-element array lets the reader thread hand its line back to the lambda's
            // caller.
            String[] line = new String[1];
            // Reading on its own thread leaves the test thread free to run the main looper in
            // await. The phone's replies come from work on that looper, so a blocking read here
            // would wait forever.
            Thread reader = new Thread(() -> {
                try {
                    // Lines of other ops are discarded. A read error, a timeout or the end of the
                    // stream leaves the line null.
                    do line[0] = input.readLine(); while (line[0] != null && !line[0].contains("\"op\":\"" + op + "\""));
                } catch (Exception ignored) {
                }
            });
            reader.start();
            await(() -> !reader.isAlive());
            return new JSONObject(line[0]);
        }
    }
}
