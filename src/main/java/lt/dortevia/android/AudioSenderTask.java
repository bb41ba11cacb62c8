/*
 * Runs one of two jobs for AudioService, chosen by mode. Mode 0 calls updateLocalMute and reposts
 * itself every 500 ms while capture is on. Any other mode runs a worker loop that takes frames
 * from sendQueue and forwards fresh ones to BridgeService while it is connected. The loop ends
 * when capture stops, when no bridge instance exists, or on an error, and every exit stops the
 * service.
 */
package lt.dortevia.android;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class AudioSenderTask implements Runnable {
    public final int mode;
    public final AudioService service;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                service.updateLocalMute();
                // Checked again while capturing, so the mute ends when its window lapses.
                if (service.capturing) service.handler.postDelayed(this, 500);
                return;
            default:
                try {
                    while (service.capturing) {
                        // Waits at most 100 ms, so the capturing flag is checked again at least
                        // that often even when no frames arrive.
                        AudioFrame frame = service.sendQueue.poll(100, TimeUnit.MILLISECONDS);
                        // Frames older than 160 ms are dropped.
                        if (frame != null && System.nanoTime() - frame.capturedAtNanos <= 160000000) {
                            BridgeService instance = BridgeService.instance;
                            if (instance != null) {
                                if (instance.isConnected()) {
                                    try {
                                        byte[] data = frame.data;
                                        // The capture time is passed in microseconds, nanoTime
                                        // divided by 1000.
                                        instance.sendAudioFrame(data, data.length, frame.sequence, frame.capturedAtNanos / 1000);
                                    } catch (IOException ignored) {
                                    }
                                }
                            } else {
                                // With no bridge instance the sender quits, and the finally block
                                // stops the service.
                                return;
                            }
                        }
                    }
                    return;
                } catch (Exception error) {
                    // An error while still capturing counts as a start failure and is logged;
                    // after capture has stopped it is treated as a normal shutdown.
                    if (service.capturing) {
                        AudioService.startFailed = true;
                        Log.w("PhoneBridger", "Audio send ended: " + error.getClass().getSimpleName());
                    }
                    return;
                } finally {
                    // Runs on every exit of the send loop, so the service never keeps running
                    // without its sender.
                    service.stopSelf();
                }
        }
    }

    public AudioSenderTask(AudioService service, int mode) {
        this.mode = mode;
        this.service = service;
    }
}
