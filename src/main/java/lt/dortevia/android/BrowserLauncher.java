/*
 * Turns an open-URL message into an open_url_result reply. launch checks the request id, the URL
 * and the allowed flag, and calls open only for an id it has not seen. Each status is cached, so a
 * repeated request is answered without opening anything again. open tries the app Android verifies
 * for the link, then a rewritten Google Docs link, then that app's launcher entry, and finally a
 * browser.
 */
package lt.dortevia.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import platform.PlatformHelpers;

final class BrowserLauncher {
	private final Context context;
	/**
	 * Maps request id to status in insertion order, capped at 64 entries by evicting the oldest.
	 */
	private final LinkedHashMap<String, String> completed = new LinkedHashMap<>();

	public BrowserLauncher(Context context) { this.context = context; }

	public static String preference(Context context) {
		return context.getSharedPreferences("browser_options", Context.MODE_PRIVATE)
				.getBoolean("chrome", false) ? "chrome" : "default";
	}
	public static boolean validUrl(String url) {
		if (url == null || url.isEmpty() || url.getBytes(StandardCharsets.UTF_8).length > 8_192) return false;
		for (int i = 0; i < url.length(); i++) if (url.charAt(i) < 0x20 || url.charAt(i) == 0x7f) return false;
		try {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) &&
					uri.getHost() != null && !uri.getHost().isEmpty() &&
					uri.getUserInfo() == null;
		} catch (Exception e) { return false; }
	}

	public JSONObject launch(JSONObject message, boolean allowed) throws JSONException {
		String id = message.optString("request_id");
		// optString yields "" for a missing id, which fails the 32-lowercase-hex check, so such
		// messages get no reply.
		if (!id.matches("[a-f0-9]{32}")) return null;
		String status = completed.get(id);
		if (status == null) {
			String url = message.optString("url");
			// The URL is checked before the lock state, so a bad URL reports invalid_url even on a
			// locked phone; failure statuses are cached like successes.
			status = !validUrl(url) ? "invalid_url" : !allowed ? "phone_locked" : open(url);
			completed.put(id, status);
			if (completed.size() > 64) completed.remove(completed.keySet().iterator().next());
		}
		return new JSONObject().put("op", "open_url_result")
				.put("request_id", id).put("status", status);
	}

	private String open(String url) {
		// Prefer the verified app when Android can open it.
		String packageName = PlatformHelpers.verifiedAppPackage(url);
		if (packageName != null) {
			String result = viewInApp(url, packageName, true);
			if (result != null) return result;
			result = viewInApp(url, packageName, false);
			if (result != null) return result;
			String targetUrl = null;
			try {
				URI source = new URI(url);
				// Drops the account segment from Docs paths: "/document/u/1/d/abc/edit?x=1"
				// becomes "/document/d/abc/edit?x=1", keeping scheme, authority, query and
				// fragment.
				if ("docs.google.com".equalsIgnoreCase(source.getHost())) {
					String path = source.getRawPath();
					if (path != null && path.matches(
							"/(spreadsheets|document|presentation)/u/[0-9]+/d/[A-Za-z0-9_-]+(/.*)?"))
						targetUrl = source.getScheme() + "://" + source.getRawAuthority() +
							path.replaceFirst("/u/[0-9]+/", "/") +
							(source.getRawQuery() == null ? "" : "?" + source.getRawQuery()) +
							(source.getRawFragment() == null ? "" : "#" + source.getRawFragment());
				}
			} catch (URISyntaxException ignored) {}
			if (targetUrl != null && !targetUrl.equals(url)) {
				result = viewInApp(targetUrl, packageName, true);
				if (result != null) return result;
				result = viewInApp(targetUrl, packageName, false);
				if (result != null) return result;
			}
			// ActivityNotFoundException falls through to the browser path, while SecurityException
			// stops with launch_failed.
			Intent app = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (app != null) try {
				context.startActivity(app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return "launched";
			} catch (ActivityNotFoundException fallThroughToBrowser) {
			} catch (SecurityException e) { return "launch_failed"; }
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if ("chrome".equals(preference(context))) intent.setPackage("com.android.chrome");
		else {
			// Ask PackageManager, rather than a browser-specific package name, which
			// app currently handles generic HTTPS links.
			Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://phonebridger.invalid/"))
					.addCategory(Intent.CATEGORY_BROWSABLE);
			// The probe uses the reserved .invalid domain, so it names no real site. A result from
			// package "android" is the system chooser, meaning no default browser, and is reported
			// as browser_missing.
			ResolveInfo browser = context.getPackageManager().resolveActivity(
					probe, PackageManager.MATCH_DEFAULT_ONLY);
			if (browser == null || browser.activityInfo == null ||
					"android".equals(browser.activityInfo.packageName)) return "browser_missing";
			intent.setPackage(browser.activityInfo.packageName);
		}
		try { context.startActivity(intent); return "launched"; }
		catch (ActivityNotFoundException e) { return "browser_missing"; }
		catch (SecurityException e) { return "launch_failed"; }
	}

	/**
	 * Returns null only when no activity matches, which tells the caller to try its next option; a
	 * SecurityException instead ends the chain with launch_failed.
	 */
	private String viewInApp(String url, String packageName, boolean browsable) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setPackage(packageName);
		if (browsable) intent.addCategory(Intent.CATEGORY_BROWSABLE);
		try { context.startActivity(intent); return "launched"; }
		catch (ActivityNotFoundException e) { return null; }
		catch (SecurityException e) { return "launch_failed"; }
	}
}
