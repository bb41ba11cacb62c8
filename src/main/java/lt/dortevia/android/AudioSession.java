package lt.dortevia.android;

/**
 * An audio channel session. Pending: the token, the nonce and the PC's InetAddress. Active: the
 * SSLSocket, the pending session it came from and the same address.
 */
public final class AudioSession {
    public final Object tokenOrSocket;
    public final Object nonceOrPending;
    public final Object address;

    public AudioSession(Object token, Object nonce, Object address) {
        tokenOrSocket = token;
        nonceOrPending = nonce;
        this.address = address;
    }

    public AudioSession(Object socket, AudioSession pending) {
        this(socket, pending, pending.address);
    }
}
