package lt.dortevia.android;

/**
 * One captured block of PCM, its place in the stream and its monotonic capture time.
 */
public final class AudioFrame {
    public final byte[] data;
    public final long sequence;
    public final long capturedAtNanos;

    public AudioFrame(byte[] data, long sequence, long capturedAtNanos) {
        this.data = data;
        this.sequence = sequence;
        this.capturedAtNanos = capturedAtNanos;
    }
}
