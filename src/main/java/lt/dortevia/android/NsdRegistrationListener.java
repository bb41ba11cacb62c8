/*
 * A single instance belongs to each DiscoveryAdvertiser, which passes it to both registerService
 * and unregisterService. NsdManager matches those two calls by listener identity.
 */
package lt.dortevia.android;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

// Logs failed discovery registrations; the other callbacks are ignored.
public final class NsdRegistrationListener implements NsdManager.RegistrationListener {
    @Override
    public final void onRegistrationFailed(final NsdServiceInfo info, int error) {
        // error is the NsdManager failure code for the registration.
        Log.w("PhoneBridger", "Discovery registration: " + error);
    }
    @Override
    public final void onServiceRegistered(final NsdServiceInfo info) {  }
    @Override
    public final void onServiceUnregistered(final NsdServiceInfo info) {  }
    @Override
    public final void onUnregistrationFailed(final NsdServiceInfo info, int error) {  }
}
