/*
 * Runs one of several background jobs chosen by kind, casting payload to what that kind needs.
 * Kind 0 is the audio channel accept loop: it accepts a TLS connection and reads a one-line JSON
 * hello. If the hello matches the pending session's address, token and nonce, it answers
 * audio_ready and installs the socket as the active session. Kinds 1 and 2 close a session's
 * socket or a bare SSL socket and ignore IOException. Any other kind tears down a SurfaceCursor by
 * removing its frame callback, releasing its surface and quitting its render thread.
 */
package lt.dortevia.android;

import android.os.HandlerThread;
import android.util.Log;
import android.view.Choreographer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object payload;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AudioChannelServer server = (AudioChannelServer) payload;
                // The loop only ends after close sets running false; the 1000 ms accept timeout
                // makes that check happen regularly.
                while (server.running) {
                    // Set to null once ownership passes to a session, so none of the cleanup paths
                    // below close a socket that is in use.
                    SSLSocket socket = null;
                    try {
                        socket = (SSLSocket) server.serverSocket.accept();
                        // The 3000 ms read timeout limits how long a client can hold the loop
                        // before sending its hello.
                        socket.setSoTimeout(3000);
                        socket.setTcpNoDelay(true);
                        // An explicit handshake makes TLS failures surface here, where the general
                        // catch logs them and closes the socket.
                        socket.startHandshake();
                        // The hello is a single newline-terminated JSON line below 1024 bytes.
                        ByteArrayOutputStream line = new ByteArrayOutputStream();
                        InputStream input = socket.getInputStream();
                        while (true) {
                            // Checked before each read: 1024 bytes with no newline stop the loop,
                            // while a 1023-byte line plus newline is accepted.
                            if (line.size() >= 1024) {
                                break;
                            }
                            int next = input.read();
                            // End of stream also ends the line, so a hello with no newline is
                            // still parsed.
                            if (next == -1 || next == '\n') {
                                break;
                            }
                            line.write(next);
                        }
                        // Reaching the limit means no terminator came within 1024 bytes, so the
                        // connection is rejected rather than parsed.
                        if (line.size() >= 1024) {
                            throw new IOException("Audio hello too large");
                        }
                        // Text that is not valid JSON throws here and is handled by the general
                        // catch, which logs and closes.
                        JSONObject hello = new JSONObject(line.toString("UTF-8"));
                        AudioSession session = server.pendingSession;
                        // In a pending session tokenOrSocket and nonceOrPending hold the token and
                        // nonce strings, while case 1 reads tokenOrSocket as the socket of an
                        // active session. Token and nonce are compared with MessageDigest.isEqual.
                        if (session != null
                                && ((InetAddress) session.address).equals(socket.getInetAddress())
                                && "audio_hello".equals(hello.optString("op"))
                                && MessageDigest.isEqual(((String) session.tokenOrSocket).getBytes(StandardCharsets.UTF_8), hello.optString("token").getBytes(StandardCharsets.UTF_8))
                                && MessageDigest.isEqual(((String) session.nonceOrPending).getBytes(StandardCharsets.UTF_8), hello.optString("nonce").getBytes(StandardCharsets.UTF_8))) {
                            // The reply is written before the lock is taken, so if the pending
                            // session changes meanwhile, the client gets audio_ready and then the
                            // socket is closed below.
                            socket.getOutputStream().write("{\"op\":\"audio_ready\"}\n".getBytes(StandardCharsets.UTF_8));
                            socket.getOutputStream().flush();
                            synchronized (server) {
                                // Only the still-pending session may take over; the previous one is closed.
                                if (server.pendingSession == session && server.running) {
                                    AudioSession old = server.activeSession;
                                    server.activeSession = new AudioSession(socket, session);
                                    // Clearing the local reference hands the socket to the new
                                    // session and keeps the close below from running.
                                    socket = null;
                                    // The replaced session is closed on its own thread, so the
                                    // lock is not held during a TLS close.
                                    AudioChannelServer.closeSession(old);
                                }
                            }
                        }
                        // Any socket that was not handed over, because the hello did not match or
                        // the session changed, is closed here.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    } catch (SocketTimeoutException ignored) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException closeFailure) {
                            }
                        }
                    } catch (Exception error) {
                        // Errors are logged only while running, so the exception that closing the
                        // server socket causes in accept stays silent.
                        if (server.running) {
                            Log.w("PhoneBridger", "Audio connection: " + error.getClass().getSimpleName());
                        }
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException closeFailure) {
                            }
                        }
                    } catch (Throwable th) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException closeFailure) {
                            }
                        }
                        throw th;
                    }
                }
                return;
            case 1:
                // A session created by the accept loop holds its SSLSocket in tokenOrSocket, so
                // the cast is valid only for active sessions.
                try {
                    ((SSLSocket) ((AudioSession) payload).tokenOrSocket).close();
                    return;
                } catch (IOException ignored) {
                    return;
                }
            case 2:
                SSLSocket closing = (SSLSocket) payload;
                try {
                    closing.close();
                    return;
                } catch (IOException ignored) {
                    return;
                }
            default:
                // Teardown of a cursor; this is the branch for every kind above 2.
                SurfaceCursor cursor = (SurfaceCursor) payload;
                HandlerThread thread = cursor.renderThread;
                try {
                    Choreographer choreographer = cursor.choreographer;
                    // The choreographer may not exist yet, in which case there is no frame
                    // callback to remove.
                    if (choreographer != null) {
                        choreographer.removeFrameCallback(cursor.frameCallback);
                    }
                    cursor.releaseSurface();
                    return;
                } finally {
                    // In finally, so the render thread quits even when releasing the surface
                    // throws.
                    thread.quitSafely();
                }
        }
    }

    public BackgroundTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }
}
