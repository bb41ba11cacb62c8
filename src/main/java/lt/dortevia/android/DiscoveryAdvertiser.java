/*
 * Registers a DNS-SD service for this device's bridge port when it is constructed, and unregisters
 * it in close. The TXT record carries the full fingerprint and a protocol version of "1", while
 * the service name uses only the first 12 characters.
 */
package lt.dortevia.android;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

// Advertises this device over DNS-SD. The TXT fingerprint enables exact
// identity matching in the client.
public final class DiscoveryAdvertiser implements AutoCloseable {
    public final NsdManager nsdManager;
    public final NsdRegistrationListener listener = new NsdRegistrationListener();

    public DiscoveryAdvertiser(final Context context, final String fingerprint) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        final NsdServiceInfo info = new NsdServiceInfo();
        // The fingerprint must have at least 12 characters; a shorter one makes substring throw
        // before the try below.
        info.setServiceName("PhoneBridger-" + fingerprint.substring(0, 12));
        info.setServiceType("_phonebridger._tcp.");
        info.setPort(BridgeService.PORT);
        info.setAttribute("fingerprint", fingerprint);
        info.setAttribute("version", "1");
        try {
            // Errors thrown synchronously are only logged; failures reported asynchronously go to
            // the listener instead.
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (final RuntimeException exception) {
            Log.w("PhoneBridger", "Discovery unavailable");
        }
    }

    @Override
    public final void close() {
        try {
            // Errors are swallowed, such as when the listener was never registered because
            // registration threw.
            nsdManager.unregisterService(listener);
        } catch (final RuntimeException ignored) { }
    }
}
