/*
 * Listens with TLS on port 47863 for the audio connection of the session placed in pendingSession.
 * The constructor binds and configures the socket, then starts the accept loop (BackgroundTask
 * kind 0), which promotes a matching connection to activeSession. clearSession and close drop both
 * sessions and close the old socket on a separate thread; close also stops the loop and closes the
 * server socket.
 */
package lt.dortevia.android;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class AudioChannelServer implements AutoCloseable {
    /**
     * Read by the accept loop on every pass; once close sets it false, the loop exits at its next
     * check.
     */
    public volatile boolean running = true;
    public final SSLServerSocket serverSocket;
    public volatile AudioSession pendingSession;
    public volatile AudioSession activeSession;

    /**
     * Synchronized on this server, the same lock the accept loop holds while it swaps
     * activeSession, so a promotion cannot interleave with clearing.
     */
    public final synchronized void clearSession() {
        pendingSession = null;
        AudioSession old = activeSession;
        activeSession = null;
        closeSession(old);
    }

    @Override
    public final void close() {
        running = false;
        clearSession();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    public AudioChannelServer(SSLContext context) throws IOException {
        SSLServerSocket candidate = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        serverSocket = candidate;
        try {
            candidate.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(47863));
            // The 1000 ms accept timeout makes accept return regularly, so the loop sees running
            // become false without a new connection.
            serverSocket.setSoTimeout(1000);
            // Restrict the channel to TLS 1.2 and 1.3.
            List<String> protocols = new ArrayList<>();
            for (String protocol : serverSocket.getSupportedProtocols()) {
                if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) {
                    protocols.add(protocol);
                }
            }
            serverSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        } catch (IOException error) {
            serverSocket.close();
            throw error;
        }
        new Thread(new BackgroundTask(0, this), "phonebridger-audio-channel").start();
    }

    /**
     * A null session is ignored; otherwise the socket is closed on its own thread, so the caller
     * does not wait on the TLS close.
     */
    public static void closeSession(final AudioSession session) {
        if (session != null) {
            new Thread(new BackgroundTask(1, session), "phonebridger-audio-close").start();
        }
    }
}
