package lt.dortevia.android;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

// One received protocol message, the socket it arrived on and its receive time.
// Immutability is enforced by the compiler (all fields final).
public final class PendingMessage {
    public final SSLSocket socket;
    public final JSONObject json;
    /**
     * Monotonic receive time, taken when the instance is built, so wall-clock changes do not
     * affect it.
     */
    public final long createdNanos = System.nanoTime();

    public PendingMessage(SSLSocket socket, JSONObject json) {
        this.socket = socket;
        this.json = json;
    }
}
