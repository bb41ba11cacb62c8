package lt.dortevia.android;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class PairingLink {
    /**
     * Thrown by submit when the PC answers 403 or 410, so callers can tell a refused link apart
     * from other I/O failures.
     */
    public static final class Rejected extends IOException {
    }
    /**
     * Thrown by parse for an http or https link whose path ends in .apk. It extends
     * IllegalArgumentException, so a caller must catch it before that type to tell the two apart.
     */
    public static final class DownloadCode extends IllegalArgumentException {
    }

    /**
     * Set only by parse: host is a private-range IPv4 address in standard dotted form, port lies
     * in 1024..65535, and key is 64 lowercase hex characters (32 bytes).
     */
    final String host;
    final int port;
    final String key;

    private PairingLink(String host, int port, String key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public static PairingLink parse(String value) throws UnknownHostException {
        if (value == null || value.length() > 1024) throw new IllegalArgumentException();
        Uri uri = Uri.parse(value.trim());
        if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getPath() != null && uri.getPath().endsWith(".apk")) {
            throw new DownloadCode();
        }
        // The parameter names must be exactly {v, host, port, key}, so a missing or extra name
        // fails here. User info, a fragment or a non-empty path are also refused.
        if (!"phonebridger".equals(uri.getScheme()) || !uri.isHierarchical() || !"pair".equals(uri.getAuthority()) ||
                uri.getUserInfo() != null || uri.getFragment() != null || (uri.getPath() != null && !uri.getPath().isEmpty()) ||
                !uri.getQueryParameterNames().equals(new HashSet<>(Arrays.asList("v", "host", "port", "key")))) {
            throw new IllegalArgumentException();
        }
        // A repeated name, as in host=a&host=b, passes the set check above, so each name must
        // occur exactly once.
        for (String name : uri.getQueryParameterNames()) if (uri.getQueryParameters(name).size() != 1) throw new IllegalArgumentException();
        if (!"phonebridger".equals(uri.getScheme()) || !"pair".equals(uri.getHost()) || !"1".equals(uri.getQueryParameter("v"))) {
            throw new IllegalArgumentException();
        }
        String host = uri.getQueryParameter("host");
        String key = uri.getQueryParameter("key");
        if (host == null || !host.matches("[0-9.]{7,15}")) throw new IllegalArgumentException();
        InetAddress address = InetAddress.getByName(host);
        // The address must be IPv4, in the 10/8, 172.16/12 or 192.168/16 ranges, and not loopback.
        // Its standard text form must also equal the input, so any other spelling of the same
        // address is refused.
        if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress() || address.isLoopbackAddress() || !address.getHostAddress().equals(host)) {
            throw new IllegalArgumentException();
        }
        // A non-numeric or missing port throws NumberFormatException, which is also an
        // IllegalArgumentException, so callers see one failure type.
        int port = Integer.parseInt(uri.getQueryParameter("port"));
        if (port < 1024 || port > 65535) throw new IllegalArgumentException();
        if (key == null || !key.matches("[0-9a-f]{64}")) throw new IllegalArgumentException();
        return new PairingLink(host, port, key);
    }

    public void submit(Context context, String fingerprint) throws IOException, InvalidKeyException, NoSuchAlgorithmException, JSONException {
        if (fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")) throw new IllegalArgumentException();
        LocalNetwork.Route route = LocalNetwork.route(context, host);
        String address = route.address + ":47862";
        byte[] body = new JSONObject()
                .put("address", address)
                .put("fingerprint", fingerprint)
                .toString().getBytes(StandardCharsets.UTF_8);
        byte[] secret = new byte[32];
        // Each pair of hex characters becomes one byte. For example, characters 2..3 "a7" give
        // secret[1] = 0xa7.
        for (int i = 0; i < secret.length; i++) secret[i] = (byte) Integer.parseInt(key.substring(i * 2, i * 2 + 2), 16);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        StringBuilder signature = new StringBuilder();
        // The MAC covers the exact body bytes written below. value & 255 maps each byte to 0..255,
        // giving 64 hex characters in all.
        for (byte value : mac.doFinal(body)) signature.append(String.format(Locale.ROOT, "%02x", value & 255));

        URL url = new URL("http", host, port, "/pair");
        // With a route network the connection goes over that network, otherwise over the default
        // one. Proxies are bypassed in both cases.
        HttpURLConnection connection = (HttpURLConnection) (route.network == null
                ? url.openConnection(Proxy.NO_PROXY)
                : route.network.openConnection(url, Proxy.NO_PROXY));
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // Redirects are not followed, so a 3xx reply ends in the non-200 error below.
        connection.setInstanceFollowRedirects(false);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-PhoneBridger-Signature", signature.toString());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_GONE) throw new Rejected();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("PC unavailable");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // A reply over 4096 bytes fails while it is being read rather than being fully
                    // buffered.
                    if (response.size() + count > 4096) throw new IOException("Invalid setup response");
                    response.write(buffer, 0, count);
                }
                // Success needs JSON with accepted true. A missing field counts as false, and
                // malformed JSON throws JSONException.
                if (!new JSONObject(response.toString("UTF-8")).optBoolean("accepted", false)) throw new IOException("Setup not accepted");
            }
        } finally {
            connection.disconnect();
        }
    }
}
