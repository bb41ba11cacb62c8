package androidx.emoji2.text;

/**
 * An audio channel session. Pending: b the token, c the nonce, d the PC's InetAddress. Active: b
 * the SSLSocket, c the pending session it came from.
 */
public final class t_2 {
    public final Object b;
    public final Object c;
    public final Object d;

    public t_2(Object token, Object nonce, Object address) {
        b = token;
        c = nonce;
        d = address;
    }

    public t_2(Object socket, t_2 pending) {
        this(socket, pending, pending.d);
    }
}
