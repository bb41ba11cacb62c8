/*
 * Drives the accessibility service from a connected loopback PC and checks the resulting gestures,
 * the link opening and the cursor test. Before each test a saved token and a PC hello carrying it
 * give a PC that is trusted at once. Most steps send one JSON message and then wait, with
 * BridgeTest.await, for a visible effect. Where none can be seen, handled sends a throwaway
 * open_url and waits for its answer, so all earlier messages are known to be processed. Gestures
 * are read from Robolectric's record of dispatched gestures and measured from their first stroke's
 * path.
 */
package lt.dortevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowDialog;

/**
 * Control from a connected PC, its links, and the cursor test.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    /**
     * Saved as the paired client's token, so the PC is answered with control without approval.
     */
    private static final String TOKEN = "ab".repeat(32);
    private ServiceController<BridgeService> controller;
    private BridgeService service;
    private BridgeTest.Pc pc;
    /**
     * Counts handled calls, so that each one uses a distinct request id.
     */
    private int marks;

    @Before
    public void connectATrustedPc() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("bridge", 0).edit().putString("clientToken", TOKEN).commit();
        controller = BridgeTest.startBridge();
        service = controller.get();
        pc = new BridgeTest.Pc("{\"op\":\"hello\",\"name\":\"Desk PC\",\"token\":\"" + TOKEN + "\"}");
        pc.next("control");
    }

    @After
    public void stopTheService() {
        controller.destroy();
    }

    @Test
    public void placementPointerAndTapFollowThePc() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The placement shows in the activity's text once the message has been handled.
        send("{\"op\":\"placement\",\"placement\":\"left\"}", () -> activity.getString(R.string.placement_left)
                .contentEquals(activity.placementText.getText()));
        send("{\"op\":\"pointer_enter\",\"x\":200,\"y\":300}", () -> service.overlay.visible);
        BridgeTest.await(() -> activity.getString(R.string.pointer_phone).contentEquals(activity.pointerText.getText()));
        // The pointer's x from pointer_enter is stored as given (200).
        assertEquals(200f, service.overlay.pendingX, 0f);
        pc.send("{\"op\":\"pointer_move\",\"x\":250,\"y\":320}");
        pc.send("{\"op\":\"button\",\"down\":true}");
        // Press and release without a move between gives one gesture whose path is a single point
        // at the last move, (250, 320).
        send("{\"op\":\"button\",\"down\":false}", () -> gestures().size() == 1);
        assertEquals(new RectF(250, 320, 250, 320), bounds(0));
        send("{\"op\":\"pointer_leave\"}", () -> !service.overlay.visible);
    }

    @Test
    public void dragsFollowTheMovesScrollsSwipeAndPauseStopsBoth() throws Exception {
        pc.send("{\"op\":\"pointer_enter\",\"x\":100,\"y\":100}");
        pc.send("{\"op\":\"button\",\"down\":true}");
        pc.send("{\"op\":\"pointer_move\",\"x\":100,\"y\":200}");
        pc.send("{\"op\":\"pointer_move\",\"x\":200,\"y\":200}");
        // The drag goes from (100,100) down to (100,200) and then right to (200,200), so its path
        // is 100 + 100 = 200 px long, within 0.5.
        send("{\"op\":\"button\",\"down\":false}", () -> gestures().size() == 1);
        assertEquals(200f, new PathMeasure(gestures().get(0).description().getStroke(0).getPath(), false).getLength(), 0.5f);
        send("{\"op\":\"scroll\",\"dx\":0,\"dy\":1}", () -> gestures().size() == 2);
        // One step down swipes 120 px up from the pointer.
        assertEquals(new RectF(200, 80, 200, 200), bounds(1));

        // Pausing sends the PC a control message and turns the pointer off.
        service.onStartCommand(new Intent(BridgeService.ACTION_TOGGLE_PAUSE), 0, 1);
        pc.next("control");
        BridgeTest.await(() -> !service.pointerActive());
        pc.send("{\"op\":\"pointer_enter\",\"x\":100,\"y\":100}");
        pc.send("{\"op\":\"button\",\"down\":true}");
        pc.send("{\"op\":\"button\",\"down\":false}");
        pc.send("{\"op\":\"scroll\",\"dx\":0,\"dy\":1}");
        // While paused, none of these four messages adds a gesture. handled makes sure they were
        // all processed before the count is checked.
        handled();
        assertFalse(service.pointerActive());
        assertEquals(2, gestures().size());
        service.onStartCommand(new Intent(BridgeService.ACTION_TOGGLE_PAUSE), 0, 1);
        // The state task is run directly on the test thread, after which the pointer is active
        // again.
        new ServiceStateTask(service, true, 2).run();
        assertTrue(service.pointerActive());
    }

    @Test
    public void linksOpenInTheBrowserOnceARequest() throws Exception {
        // A made-up browser that claims https view links is registered, so the link has a handler
        // to go to.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(service.getPackageManager()).addIntentFilterForActivity(browser, links);
        String id = "0123456789abcdef0123456789abcdef";
        assertEquals("launched", open(id, "https://example.com/a"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/a", started.getDataString());
        assertEquals("org.example.browser", started.getPackage());
        // A request id that has been seen before gets "launched" again even with an ftp address,
        // so the first answer stands for that id.
        assertEquals("launched", open(id, "ftp://x"));
        // The same ftp address under a new id is refused as invalid_url.
        assertEquals("invalid_url", open("1" + id.substring(1), "ftp://x"));
    }

    @Test
    public void cursorTestRunsFiveSecondsAndItsFiguresCanBeCopied() throws Exception {
        // The setting names this app's service as enabled, so the help screen's button goes to the
        // cursor test instead of asking for setup.
        Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(service, BridgeService.class).flattenToString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showDestination(MainActivity.DESTINATION_HELP);
        activity.enableControlButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // uptimeMillis follows the looper clock, which await advances along with the real one; the
        // gap shows the test ran at least 5000 ms.
        long start = android.os.SystemClock.uptimeMillis();
        // The test is done once the latest dialog shows a negative button labelled with the copy
        // text.
        BridgeTest.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText()
                .toString().equals(activity.getString(R.string.diagnostics_copy)));
        assertTrue(android.os.SystemClock.uptimeMillis() - start >= 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        BridgeTest.await(clipboard::hasPrimaryClip);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied figures are JSON and must report more than 100 cursor position updates.
        assertTrue(copied, new JSONObject(copied).getLong("cursor_position_updates") > 100);
        activity.showDestination(MainActivity.DESTINATION_SETTINGS);
        ScreensTest.findView(activity.getWindow().getDecorView(), activity.getString(R.string.diagnostics_copy)).performClick();
        String diagnostics = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The settings screen's diagnostics copy ends with the cursor test's figures, after a
        // "Cursor test: " line.
        assertTrue(diagnostics, diagnostics.endsWith("\nCursor test: " + copied));
    }

    /**
     * Sends an open_url request, waits for its result, checks that the request id comes back, and
     * returns the status.
     */
    private String open(String id, String url) throws Exception {
        pc.send("{\"op\":\"open_url\",\"request_id\":\"" + id + "\",\"url\":\"" + url + "\"}");
        JSONObject result = pc.next("open_url_result");
        assertEquals(id, result.getString("request_id"));
        return result.getString("status");
    }

    private void send(String message, java.util.function.BooleanSupplier condition) throws Exception {
        pc.send(message);
        BridgeTest.await(condition);
    }

    /**
     * Returns once the phone has handled every message sent before: its answer to a link comes
     * after them.
     */
    private void handled() throws Exception {
        // With marks = 1 the id is 31 zeros followed by "1", so each call has a new 32-character
        // id; the "x" url's status is not used.
        open(String.format("%032x", ++marks), "x");
    }

    /**
     * The axis-aligned bounds of a gesture's first stroke path. A tap gives a zero-size rectangle,
     * and a vertical swipe a zero-width one.
     */
    private RectF bounds(int gesture) {
        RectF bounds = new RectF();
        gestures().get(gesture).description().getStroke(0).getPath().computeBounds(bounds, true);
        return bounds;
    }

    private List<ShadowAccessibilityService.GestureDispatch> gestures() {
        // Robolectric's shadow keeps every gesture the service dispatched, in order.
        return ((ShadowAccessibilityService) shadowOf(service)).getGesturesDispatched();
    }
}
