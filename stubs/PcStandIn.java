/*
 * Stand-in for the PC program, which is not part of this project: a small working replacement
 * that plays the PC's side so that the phone's jobs can run here. Run it with `java
 * stubs/PcStandIn.java OPTIONS` (Java 17, no libraries).
 *
 *   --phone HOST:PORT --fingerprint HEX   connect to the phone's bridge (TLS, certificate pinned
 *                                         to the fingerprint, or to the 16-character code that
 *                                         the phone shows, which is its start)
 *   --pair HOST:PORT                      instead, print a pairing link for HOST:PORT, serve
 *                                         POST /pair there, then connect where the phone says
 *   --name NAME                           the name said in the hello (default "PC stand-in")
 *   --state FILE                          where the token the phone gives is kept (pc-token.txt)
 *   --wav FILE                            also write the received audio as a WAV file
 *
 * It prints each line the phone sends, sends each JSON line typed on standard input, and, when
 * the phone turns audio on, connects to the audio channel and prints what it receives, telling
 * the phone each second that it plays while the sound is not silent.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class PcStandIn {
    static final Map<String, String> options = new HashMap<>();
    static String phoneHost;
    static String fingerprint;
    static OutputStream control;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].substring(2), args[i + 1]);
        String phone;
        if (options.containsKey("pair")) {
            String[] pc = options.get("pair").split(":");
            String[] body = pairing(pc[0], Integer.parseInt(pc[1])).get();
            phone = body[0];
            fingerprint = body[1];
        } else {
            phone = options.get("phone");
            fingerprint = options.get("fingerprint");
        }
        phoneHost = phone.substring(0, phone.lastIndexOf(':'));
        connect(Integer.parseInt(phone.substring(phone.lastIndexOf(':') + 1)));
    }

    /**
     * Serves POST /pair: a body signed with the link's key is accepted, any other gets 403. The
     * future completes with the phone's address and fingerprint.
     */
    static CompletableFuture<String[]> pairing(String host, int port) throws Exception {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        CompletableFuture<String[]> paired = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/pair", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String signature = exchange.getRequestHeaders().getFirst("X-PhoneBridger-Signature");
            boolean good = "POST".equals(exchange.getRequestMethod()) && signature != null
                    && MessageDigest.isEqual(hmac(key, body).getBytes(), signature.getBytes());
            String text = new String(body, StandardCharsets.UTF_8);
            System.out.println("pair request: " + text + " (signature " + (good ? "good" : "bad") + ")");
            byte[] answer = (good ? "{\"accepted\":true}" : "{\"accepted\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(good ? 200 : 403, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            if (good) paired.complete(new String[]{field(text, "address"), field(text, "fingerprint")});
        });
        server.start();
        System.out.println("pairing link: phonebridger://pair?v=1&host=" + host + "&port=" + port + "&key="
                + HexFormat.of().formatHex(key));
        return paired;
    }

    static void connect(int port) throws Exception {
        SSLSocket socket = (SSLSocket) pinned().getSocketFactory().createSocket(phoneHost, port);
        socket.startHandshake();
        System.out.println("connected to " + phoneHost + ":" + port);
        control = socket.getOutputStream();
        Path state = Path.of(options.getOrDefault("state", "pc-token.txt"));
        String token = Files.exists(state) ? Files.readString(state).trim() : "";
        send("{\"op\":\"hello\",\"name\":\"" + options.getOrDefault("name", "PC stand-in") + "\",\"token\":\"" + token + "\"}");
        Thread typed = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = input.readLine()) != null; ) if (!line.isBlank()) send(line.trim());
            } catch (Exception ignored) {
            }
        });
        typed.setDaemon(true);
        typed.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            System.out.println("phone: " + line);
            if (line.contains("\"op\":\"approved\"")) Files.writeString(state, field(line, "token"));
            if (line.contains("\"op\":\"audio_state\"") && line.contains("\"active\":true")) {
                String message = line;
                new Thread(() -> receiveAudio(message)).start();
            }
        }
        System.out.println("connection closed");
    }

    static synchronized void send(String line) throws Exception {
        control.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        control.flush();
    }

    /**
     * The audio channel: hello with the token and nonce, audio_ready, then frames (length,
     * sequence, capture time in µs, 16-bit PCM at 48 kHz mono), summed up every second.
     */
    static void receiveAudio(String state) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try (SSLSocket socket = (SSLSocket) pinned().getSocketFactory().createSocket(phoneHost,
                Integer.parseInt(field(state, "port")))) {
            socket.getOutputStream().write(("{\"op\":\"audio_hello\",\"token\":\"" + field(state, "token")
                    + "\",\"nonce\":\"" + field(state, "nonce") + "\"}\n").getBytes(StandardCharsets.UTF_8));
            DataInputStream input = new DataInputStream(socket.getInputStream());
            StringBuilder ready = new StringBuilder();
            for (int next; (next = input.read()) != '\n' && next != -1; ) ready.append((char) next);
            System.out.println("audio: " + ready);
            if (!ready.toString().contains("audio_ready")) return;
            long frames = 0, bytes = 0, first = -1, last = -1, report = System.nanoTime();
            double squares = 0;
            long samples = 0;
            while (true) {
                int length = input.readInt();
                long sequence = input.readLong();
                input.readLong();
                byte[] data = new byte[length];
                input.readFully(data);
                pcm.write(data);
                frames++;
                bytes += length;
                if (first < 0) first = sequence;
                if (sequence <= last) System.out.println("audio: sequence went back to " + sequence);
                last = sequence;
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                while (buffer.remaining() >= 2) {
                    double sample = buffer.getShort() / 32768.0;
                    squares += sample * sample;
                    samples++;
                }
                if (System.nanoTime() - report > 1_000_000_000L) {
                    double level = Math.sqrt(squares / Math.max(1, samples));
                    System.out.printf("audio: %d frames, %d bytes, sequence %d..%d, level RMS %.3f%n", frames, bytes,
                            first, last, level);
                    // While it plays sound, the PC says so: the phone keeps its own media muted.
                    if (level > 0.001) send("{\"op\":\"audio_playing\"}");
                    report = System.nanoTime();
                    squares = 0;
                    samples = 0;
                }
            }
        } catch (EOFException end) {
            System.out.println("audio: stream ended");
        } catch (Exception error) {
            System.out.println("audio: " + error);
        }
        if (options.containsKey("wav")) writeWav(options.get("wav"), pcm.toByteArray());
    }

    static void writeWav(String file, byte[] pcm) {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(48_000).putInt(96_000).putShort((short) 2)
                    .putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
            out.setLength(0);
            out.write(header.array());
            out.write(pcm);
            System.out.println("audio: wrote " + file);
        } catch (Exception error) {
            System.out.println("audio: " + error);
        }
    }

    /**
     * TLS that trusts exactly the certificate whose SHA-256 is (or starts with) the fingerprint.
     */
    static SSLContext pinned() throws Exception {
        X509TrustManager pin = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
                throw new UnsupportedOperationException();
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) throws java.security.cert.CertificateException {
                try {
                    String seen = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
                    if (fingerprint.length() < 16 || !seen.startsWith(fingerprint.toLowerCase())) throw new java.security.cert.CertificateException("fingerprint " + seen);
                } catch (java.security.NoSuchAlgorithmException error) {
                    throw new java.security.cert.CertificateException(error);
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{pin}, null);
        return context;
    }

    static String hmac(byte[] key, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return match.find() ? match.group(1) : "";
    }
}
