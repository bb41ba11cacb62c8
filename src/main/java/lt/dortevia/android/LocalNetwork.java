/*
 * Finds the phone's Wi-Fi IPv4 address and the network to use for reaching a given computer. route
 * prefers a Wi-Fi network whose site-local subnet contains the computer. It falls back to the
 * first site-local Wi-Fi address, and then to address, which checks ConnectivityManager and then
 * interface names.
 */
package lt.dortevia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

final class LocalNetwork {
	public LocalNetwork() {}

	public static String address(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			for (Network network : manager.getAllNetworks()) {
				NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
				LinkProperties properties = manager.getLinkProperties(network);
				if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
						properties == null) continue;
				for (LinkAddress address : properties.getLinkAddresses()) {
					// This pass takes the first IPv4 address of any Wi-Fi network, without the
					// site-local test that the interface scan applies.
					if (address.getAddress() instanceof Inet4Address)
						return address.getAddress().getHostAddress();
				}
			}
			// Fallback when no Wi-Fi network gave an IPv4 address; an exception in either pass
			// ends with null.
			for (NetworkInterface nic : Collections.list(
					NetworkInterface.getNetworkInterfaces())) {
				if (!nic.isUp() || nic.isLoopback()) continue;
				// Accept only common Wi-Fi interface names, so VPN, Ethernet and
				// cellular addresses are not reported.
				String name = nic.getName().toLowerCase(Locale.ROOT);
				if (!(name.startsWith("wlan") || name.startsWith("wifi") ||
						name.startsWith("ap") || name.startsWith("swlan"))) continue;
				for (InetAddress address : Collections.list(
						nic.getInetAddresses())) {
					if (address instanceof Inet4Address &&
							address.isSiteLocalAddress()) return address.getHostAddress();
				}
			}
		} catch (Exception ignored) {}
		return null;
	}

	public static Route route(Context context, String computerAddress) throws IOException {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		Route fallback = null;
		if (manager != null) for (Network network : manager.getAllNetworks()) {
			NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
			LinkProperties properties = manager.getLinkProperties(network);
			if (capabilities == null || properties == null ||
					!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
			for (LinkAddress address : properties.getLinkAddresses()) {
				if (!(address.getAddress() instanceof Inet4Address) ||
						!address.getAddress().isSiteLocalAddress()) continue;
				Route candidate = new Route(network, address.getAddress().getHostAddress());
				if (fallback == null) fallback = candidate;
				byte[] local = address.getAddress().getAddress();
				// computerAddress is resolved for each candidate; a name that cannot be resolved
				// throws UnknownHostException, an IOException, out of route.
				byte[] computer = InetAddress.getByName(computerAddress).getAddress();
				int bits = address.getPrefixLength();
				boolean match = true;
				for (int i = 0; i < bits; i++) if (((local[i / 8] ^ computer[i / 8]) &
						(0x80 >> (i % 8))) != 0) { match = false; break; }
				if (match) return candidate;
			}
		}
		if (fallback != null) return fallback;
		String legacy = address(context);
		// The legacy address carries a null network, so callers get no Network to bind to.
		if (legacy != null) return new Route(null, legacy);
		throw new IOException("Wi-Fi unavailable");
	}

	public static final class Route {
		/**
		 * Null when the address came from the interface-name scan rather than from
		 * ConnectivityManager.
		 */
		final Network network;
		final String address;
		public Route(Network network, String address) { this.network = network; this.address = address; }
	}
}
