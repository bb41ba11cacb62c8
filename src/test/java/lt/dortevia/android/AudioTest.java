/*
 * Checks under Robolectric, with the capture shadows, that the phone's sound reaches a connected
 * PC. Before each test a client token is saved and the bridge started, so the PC's hello carrying
 * that token is answered with control rather than pending. The PC then reads an audio_state
 * message whose token and nonce it sends back in an audio_hello on a second TLS connection. hello
 * opens that connection, and channel reads the one-line audio_ready before handing over the binary
 * stream, in which each frame is an int length, a long sequence, another long, then little-endian
 * PCM bytes.
 */
package lt.dortevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The phone's audio to a connected PC over the audio channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureShadows.ProjectionManager.class, CaptureShadows.Projection.class,
        CaptureShadows.PlaybackCaptureRecord.class})
public class AudioTest {
    // A 64-character token saved as the paired client's, so the PC below is known without
    // approval.
    private static final String TOKEN = "cd".repeat(32);
    private ServiceController<BridgeService> bridge;
    private ServiceController<AudioService> audio;
    private BridgeTest.Pc pc;

    @Before
    public void connectATrustedPc() throws Exception {
        // Saved before the bridge starts, so the PC's first hello already matches it and the test
        // can wait for control straight away.
        RuntimeEnvironment.getApplication().getSharedPreferences("bridge", 0).edit().putString("clientToken", TOKEN).commit();
        bridge = BridgeTest.startBridge();
        pc = new BridgeTest.Pc("{\"op\":\"hello\",\"name\":\"Desk PC\",\"token\":\"" + TOKEN + "\"}");
        pc.next("control");
    }

    @After
    public void stop() {
        // Only the first test leaves a running audio service; the others may have set it to null
        // or never built one.
        if (audio != null) audio.destroy();
        bridge.destroy();
        // These are static, so a value left by one test would carry into the next one.
        AppHost.Session.Playback.hz = 0;
        AudioService.active = false;
    }

    @Test
    public void audioSwitchSendsThePhonesSoundAndMutesItsMedia() throws Exception {
        AudioManager volume = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The music volume starts at 8 so the test can see it muted while the PC plays and put
        // back afterwards.
        volume.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        AppHost.Session.Playback.hz = 440;
        ShadowAudioRecord.setSource(new AppHost.Session.Playback());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showDestination(MainActivity.DESTINATION_AUDIO);
        activity.audioSwitch.performClick();
        // The switch first asks for a runtime permission; it is granted and the result is fed back
        // by hand, as the system would do.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        ShadowActivity.IntentForResult consent;
        // Activities started without a result come back with a negative request code, so they are
        // skipped until the capture-consent request turns up.
        do consent = shadowOf(activity).getNextStartedActivityForResult(); while (consent.requestCode < 0);
        shadowOf(activity).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioService.ACTION_START, start.getAction());
        // The service is built from the very intent the app started, so it receives ACTION_START
        // with the consent data.
        audio = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1);
        assertTrue(AudioService.active);

        JSONObject state = pc.next("audio_state");
        DataInputStream frames = channel(state.getString("token"), state.getString("nonce"));
        long previous = -1;
        double squares = 0;
        // Ten frames are read. Sequences must rise strictly, and the second long of each header is
        // read but not checked.
        for (int i = 0; i < 10; i++) {
            int length = frames.readInt();
            long sequence = frames.readLong();
            frames.readLong();
            byte[] data = new byte[length];
            frames.readFully(data);
            assertTrue(sequence > previous);
            previous = sequence;
            // Each sample is scaled to -1..1, squared and divided by the sample count of ten equal
            // frames (length/2 × 10). The square root of the sum is therefore the RMS level of all
            // ten frames.
            ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (pcm.remaining() > 1) squares += Math.pow(pcm.getShort() / 32768.0, 2) / (length / 2 * 10);
        }
        // The expected level is that of a sine peaking at 16000 of 32768: 16000/32768/√2 ≈ 0.345,
        // within 0.01.
        assertEquals(16_000 / 32768.0 / Math.sqrt(2), Math.sqrt(squares), 0.01);

        // Only once the PC says it is playing should the phone's media be muted, so the wait for
        // volume 0 follows this message.
        pc.send("{\"op\":\"audio_playing\"}");
        BridgeTest.await(() -> volume.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
        audio.destroy();
        audio = null;
        // Destroying the service puts the volume saved before muting back, and the bridge tells
        // the PC that audio is off.
        assertEquals(8, volume.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(false, pc.next("audio_state").getBoolean("active"));
    }

    @Test
    public void audioCanBeSwitchedOffAfterThePcLeaves() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showDestination(MainActivity.DESTINATION_AUDIO);
        // The flag is set by hand so that the switch shows audio as on, with no capture running.
        AudioService.active = true;
        pc.socket.close();
        BridgeTest.await(() -> !MainActivity.isConnected());
        activity.refreshUi();
        activity.audioSwitch.performClick();
        // With no PC connected, turning the switch off still starts the capture activity with its
        // stop action.
        assertEquals(AudioCaptureActivity.ACTION_STOP, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theChannelTakesOnlyTheRightHelloFromThePc() throws Exception {
        bridge.get().sendAudioState(true);
        JSONObject state = pc.next("audio_state");
        String token = state.getString("token");
        String nonce = state.getString("nonce");
        // Each rejected hello ends the stream with no reply, so read returns -1. Rejected here:
        // the control token in place of the audio token, the audio token as the nonce, the wrong
        // op, and a line padded with 1024 characters.
        assertEquals(-1, hello("{\"op\":\"audio_hello\",\"token\":\"" + TOKEN + "\",\"nonce\":\"" + nonce + "\"}").read());
        assertEquals(-1, hello("{\"op\":\"audio_hello\",\"token\":\"" + token + "\",\"nonce\":\"" + token + "\"}").read());
        assertEquals(-1, hello("{\"op\":\"audio_ping\",\"token\":\"" + token + "\",\"nonce\":\"" + nonce + "\"}").read());
        assertEquals(-1, hello("{\"op\":\"audio_hello\",\"token\":\"" + token + "\",\"nonce\":\"" + nonce + "\",\"pad\":\""
                + "x".repeat(1024) + "\"}").read());
        bridge.get().audioServer.pendingSession = new AudioSession(token, nonce, java.net.InetAddress.getByName("127.0.0.2"));
        assertEquals(-1, hello("{\"op\":\"audio_hello\",\"token\":\"" + token + "\",\"nonce\":\"" + nonce + "\"}").read());
        bridge.get().audioServer.pendingSession = new AudioSession(token, nonce, java.net.InetAddress.getByName("127.0.0.1"));
        // The first byte back is the '{' of audio_ready.
        assertEquals('{', hello("{\"op\":\"audio_hello\",\"token\":\"" + token + "\",\"nonce\":\"" + nonce + "\"}").read());
    }

    @Test
    public void framesOlderThan160MsAreDropped() throws Exception {
        audio = Robolectric.buildService(AudioService.class).create();
        AudioService service = audio.get();
        bridge.get().sendAudioState(true);
        JSONObject state = pc.next("audio_state");
        DataInputStream frames = channel(state.getString("token"), state.getString("nonce"));
        // audio_ready is written before the session becomes the active one.
        BridgeTest.await(() -> bridge.get().audioServer.activeSession != null);
        // Set by hand, since no capture was started in this test.
        service.capturing = true;
        // Stamped 200 ms before now, older than the 160 ms limit; the next frame is stamped now.
        service.sendQueue.add(new AudioFrame(new byte[4], 1, System.nanoTime() - 200_000_000L));
        service.sendQueue.add(new AudioFrame(new byte[4], 2, System.nanoTime()));
        new Thread(new AudioSenderTask(service, 1)).start();
        frames.readInt();
        // The first frame on the wire carries sequence 2, so the stale frame 1 was never sent.
        assertEquals(2, frames.readLong());
        service.capturing = false;
    }

    /**
     * The PC's hello on the audio channel; what comes back.
     */
    private static InputStream hello(String line) throws Exception {
        // Connects straight to the audio port with the same trust-all TLS that the PC helper uses
        // for the bridge port.
        SSLSocket socket = (SSLSocket) BridgeTest.Pc.trustAll().getSocketFactory().createSocket("127.0.0.1", 47863);
        // A silent server makes the caller's read fail after 10 s instead of hanging the test.
        socket.setSoTimeout(10_000);
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        return socket.getInputStream();
    }

    // Performs the full handshake and returns the stream positioned at the first frame header.
    private static DataInputStream channel(String token, String nonce) throws Exception {
        InputStream input = hello("{\"op\":\"audio_hello\",\"token\":\"" + token + "\",\"nonce\":\"" + nonce + "\"}");
        StringBuilder ready = new StringBuilder();
        // The reply is read one byte at a time from the raw stream, so no frame bytes are buffered
        // away from the DataInputStream that takes over after the newline.
        for (int next; (next = input.read()) != '\n'; ) ready.append((char) next);
        assertEquals("{\"op\":\"audio_ready\"}", ready.toString());
        return new DataInputStream(input);
    }
}
