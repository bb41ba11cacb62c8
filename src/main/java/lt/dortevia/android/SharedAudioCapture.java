package lt.dortevia.android;

import android.media.AudioRecord;
import android.os.PowerManager;
import android.util.Log;

/**
 * The capture loop: reads 20 ms blocks (960 samples of bytesPerSample each) from the recorder
 * into the service's sendQueue, dropping the oldest block when the queue is full.
 */
public final class SharedAudioCapture implements Runnable {
    public final AudioService service;
    public final PowerManager.WakeLock wakeLock;
    public final AudioRecord record;
    public final int bytesPerSample;

    public SharedAudioCapture(AudioService service, PowerManager.WakeLock wakeLock, AudioRecord record, int bytesPerSample) {
        this.service = service;
        this.wakeLock = wakeLock;
        this.record = record;
        this.bytesPerSample = bytesPerSample;
    }

    @Override
    public void run() {
        long sequence = 0;
        try {
            while (service.capturing) {
                byte[] block = new byte[960 * bytesPerSample];
                int read = record.read(block, 0, block.length);
                if (read < 0) throw new IllegalStateException("AudioRecord read " + read);
                if (read == 0) continue;
                AudioFrame frame = new AudioFrame(read == block.length ? block : java.util.Arrays.copyOf(block, read),
                        sequence++, System.nanoTime());
                while (!service.sendQueue.offer(frame)) service.sendQueue.poll();
            }
        } catch (RuntimeException error) {
            // A failure while capturing ends the session; one during a normal stop is expected.
            if (service.capturing) {
                AudioService.startFailed = true;
                Log.w("PhoneBridger", "Audio capture ended: " + error.getClass().getSimpleName());
                service.stopSelf();
            }
        }
    }
}
