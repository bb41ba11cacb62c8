/*
 * Finds the installed app that Android has verified to open a given web link, using the running
 * BridgeService as its context. It lists the activities that answer a browsable VIEW of the URL
 * and returns the first whose package has the URL's host in the verified state.
 */
package platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;

import lt.dortevia.android.BridgeService;

/**
 * Platform look-ups made through the running bridge service.
 */
public final class PlatformHelpers {
    /**
     * The package of the app that Android has verified for the link's host (API 31 and later), or
     * null when there is none.
     */
    public static String verifiedAppPackage(String url) {
        Context context = BridgeService.instance;
        // Without a running service there is no context, and the domain verification API exists
        // only from API 31, so both cases give null.
        if (context == null || Build.VERSION.SDK_INT < 31) return null;
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null) return null;
        DomainVerificationManager manager = context.getSystemService(DomainVerificationManager.class);
        Intent view = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        // Candidates are checked in the order the package manager returns them; a package whose
        // state can't be read or throws is skipped, and the search goes on.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY)) {
            try {
                DomainVerificationUserState state = manager.getDomainVerificationUserState(info.activityInfo.packageName);
                Integer host = state == null ? null : state.getHostToStateMap().get(uri.getHost());
                if (host != null && host == DomainVerificationUserState.DOMAIN_STATE_VERIFIED) {
                    return info.activityInfo.packageName;
                }
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            }
        }
        return null;
    }
}
