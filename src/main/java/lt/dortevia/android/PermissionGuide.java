/*
 * Works out whether BridgeService is enabled as an accessibility service and whether the control
 * disclosure was accepted, then leads the user through the steps still missing. readGrant reads
 * the system's enabled-services setting, falling back to AccessibilityManager, and resolve
 * combines that Grant with the stored consent and whether BridgeService.instance exists. Tracker
 * caches the grant and watches the setting for changes. Consent is committed on a separate thread,
 * after which the result is posted to the main looper. From there the flow either reports a
 * failure or opens accessibility settings.
 */
package lt.dortevia.android;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

final class PermissionGuide {

    /**
     * What the guide asks of the screen that runs it.
     */
    public interface Listener {
        void refreshUi();

        void submitPairing(String value);

        void copyText(String text);

        void showResource(int resource);

        /**
         * start uses this for accessibility settings. If it throws ActivityNotFoundException or
         * SecurityException, start falls back to openSettings.
         */
        void launchSettings(Intent intent);

        void launchConsent(Intent intent);
    }

    /**
     * UNKNOWN means neither the secure setting nor AccessibilityManager could confirm the service.
     */
    public enum Grant {
        UNKNOWN, NOT_REGISTERED, DISABLED, ENABLED
    }

    public enum State {
        UNKNOWN, NOT_REGISTERED, DISABLED, STARTING, CONSENT, RUNNING
    }

    /**
     * Caches the grant. While observing, a change to the enabled-services setting reloads it and
     * runs changed. Without an observer, state() rereads the setting on every call.
     */
    public static final class Tracker {
        private final Context context;
        private final Runnable changed;
        /**
         * Callbacks arrive on the main looper. A change delivered after stop is ignored through
         * the observing flag.
         */
        private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override public void onChange(boolean selfChange) {
                if (observing) {
                    reload();
                    changed.run();
                }
            }
        };
        private boolean observing;
        private Grant grant;

        public Tracker(Context context, Runnable changed) {
            // Keeps the application context, not the one passed in.
            this.context = context.getApplicationContext();
            this.changed = changed;
            reload();
        }

        public void reload() {
            grant = readGrant(context);
        }

        public void start() {
            if (!observing) {
                try {
                    // If registration throws, observing stays false and state() rereads on each
                    // call. The grant is reloaded either way.
                    context.getContentResolver().registerContentObserver(
                            Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                            false, observer);
                    observing = true;
                } catch (RuntimeException ignored) {
                }
            }
            reload();
        }

        public void stop() {
            if (observing) {
                observing = false;
                context.getContentResolver().unregisterContentObserver(observer);
            }
        }

        public State state() {
            if (!observing) reload();
            return resolve(context, grant);
        }
    }

    public static boolean consented(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("dortevia_permission", Context.MODE_PRIVATE);
        // False until the key has been committed as true.
        return preferences.getBoolean("control_disclosure_v1", false);
    }

    public static State state(Context context) {
        return resolve(context, readGrant(context));
    }

    public static String status(Activity activity) {
        return activity.getString(statusResource(state(activity)));
    }

    public static String route(Activity activity) {
        // Matches on the lowercased manufacturer, e.g. "Xiaomi", "Redmi" or "POCO" all pick the
        // xiaomi route text.
        String vendor = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        int route = vendor.contains("samsung") ? R.string.permission_route_samsung :
                vendor.contains("xiaomi") || vendor.contains("redmi") || vendor.contains("poco") ?
                        R.string.permission_route_xiaomi : R.string.permission_route_general;
        return activity.getString(route);
    }

    public static @StringRes int statusResource(State state) {
        return switch (state) {
            case NOT_REGISTERED -> R.string.permission_missing;
            case DISABLED -> R.string.permission_disabled;
            case STARTING -> R.string.permission_starting;
            case CONSENT -> R.string.permission_consent;
            case RUNNING -> R.string.permission_running;
            // Covers UNKNOWN.
            default -> R.string.permission_unknown;
        };
    }

    public static @StringRes int buttonResource(State state) {
        if (state == State.DISABLED) return R.string.control_enable;
        if (state == State.CONSENT) return R.string.control_consent;
        return R.string.control_settings;
    }

    /**
     * Only DISABLED and RUNNING get their own texts; every other state reuses its status text.
     */
    public static @StringRes int unavailableResource(State state) {
        if (state == State.DISABLED) return R.string.not_ready;
        if (state == State.RUNNING) return R.string.connection_starting;
        return statusResource(state);
    }

    /**
     * With control running, offers the cursor test; otherwise the request flow, where settings
     * open through the listener so that completeOnboarding runs on return.
     */
    public static void start(Activity activity, Listener listener) {
        if (state(activity) == State.RUNNING && activity instanceof MainActivity) {
            new MainMenuClickListener((MainActivity) activity, 4).onClick(null);
        } else if (consented(activity)) {
            // With consent already given, the server is started before the user is sent to
            // settings.
            BridgeService service = BridgeService.instance;
            if (service != null) service.startServer();
            try {
                listener.launchSettings(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            } catch (ActivityNotFoundException | SecurityException e) {
                openSettings(activity);
            }
        } else {
            request(activity);
        }
    }

    /**
     * Back from settings: the server starts once consent and the service are both there.
     */
    public static void completeOnboarding(Activity activity, Listener listener) {
        BridgeService service = BridgeService.instance;
        if (consented(activity) && service != null) service.startServer();
        listener.refreshUi();
    }

    public static void request(Activity activity) {
        // Already consented: start the server and go to settings without showing the disclosure
        // again.
        if (consented(activity)) {
            BridgeService service = BridgeService.instance;
            if (service != null) service.startServer();
            openSettings(activity);
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.control_disclosure_title);
        builder.setMessage(R.string.control_disclosure);
        // Only the positive button records consent. Not now just dismisses the dialog.
        builder.setPositiveButton(R.string.consent_open, (dialog, which) -> saveConsent(activity));
        builder.setNegativeButton(R.string.not_now, null);
        builder.show();
    }

    public static void openSettings(Activity activity) {
        // If the settings screen cannot open, a dialog shows the vendor-specific route instead.
        // Its button retries and then falls back to this app's details page.
        if (launch(activity, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))) return;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.permission_route_title);
        String message = route(activity) + "\n\n" + activity.getString(R.string.permission_route_suffix);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.open_list, (dialog, which) -> {
            if (!launch(activity, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))) appSettings(activity);
        });
        builder.setNegativeButton(R.string.not_now, null);
        builder.show();
    }

    private static void saveConsent(Activity activity) {
        Context app = activity.getApplicationContext();
        // A weak reference lets the background thread run without keeping the activity alive.
        WeakReference<Activity> owner = new WeakReference<>(activity);
        new Thread(new ContextTask(app, owner, 0), "phonebridger-control-consent").start();
    }

    /**
     * The first half of saving consent, on its own thread; the second half runs on the main one.
     */
    public static void persistConsent(Context app, WeakReference owner) {
        SharedPreferences preferences = app.getSharedPreferences("dortevia_permission", Context.MODE_PRIVATE);
        // commit writes synchronously and reports failure. On failure the key is removed, so
        // consent is never read as partly saved.
        boolean saved = preferences.edit().putBoolean("control_disclosure_v1", true).commit();
        if (!saved) preferences.edit().remove("control_disclosure_v1").commit();
        new Handler(Looper.getMainLooper()).post(new ServiceStateTask(saved, owner));
    }

    public static void afterConsentSaved(boolean saved, WeakReference owner) {
        BridgeService service = BridgeService.instance;
        // The server starts even if the activity is already gone.
        if (saved && service != null) service.startServer();
        Activity current = (Activity) owner.get();
        if (current == null || current.isFinishing() || current.isDestroyed()) return;
        if (!saved) {
            Toast.makeText(current, R.string.permission_save_error, Toast.LENGTH_LONG).show();
            return;
        }
        State state = state(current);
        // Settings open only while the service is not yet enabled. RUNNING and STARTING both mean
        // it already is.
        if (state != State.RUNNING && state != State.STARTING) openSettings(current);
    }

    public static void appSettings(Activity activity) {
        launch(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    private static boolean launch(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // Returns false instead of throwing, so callers can try a fallback.
            return false;
        }
    }

    private static Grant readGrant(Context context) {
        try {
            String enabled = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // The service must appear in the colon-separated setting, and a null or empty value
            // counts as DISABLED.
            if (!includes(context, enabled)) return Grant.DISABLED;
            try {
                // Listed but unknown to the package manager means the component is not registered.
                context.getPackageManager().getServiceInfo(new ComponentName(context, BridgeService.class), 0);
            } catch (PackageManager.NameNotFoundException registered) {
                return Grant.NOT_REGISTERED;
            }
            return Grant.ENABLED;
        } catch (RuntimeException secure) {
            AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            try {
                if (manager != null && contains(context, manager.getEnabledAccessibilityServiceList(
                        AccessibilityServiceInfo.FEEDBACK_ALL_MASK))) return Grant.ENABLED;
                return Grant.UNKNOWN;
            } catch (RuntimeException ignored) {
                return Grant.UNKNOWN;
            }
        }
    }

    /**
     * Example: with grant ENABLED, consent given and no BridgeService instance, the result is
     * STARTING. With an UNKNOWN grant, a running instance and no consent, the result is CONSENT.
     */
    private static State resolve(Context context, Grant grant) {
        if (grant == Grant.DISABLED) return State.DISABLED;
        if (grant == Grant.NOT_REGISTERED) return State.NOT_REGISTERED;
        boolean consent = consented(context);
        if (grant == Grant.ENABLED) {
            if (!consent) return State.CONSENT;
            return BridgeService.instance != null ? State.RUNNING : State.STARTING;
        }
        if (BridgeService.instance != null) return consent ? State.RUNNING : State.CONSENT;
        return State.UNKNOWN;
    }

    private static boolean contains(Context context, List<AccessibilityServiceInfo> services) {
        if (services == null) return false;
        ComponentName expected = new ComponentName(context, BridgeService.class);
        for (AccessibilityServiceInfo service : services) {
            // Entries without resolve info are skipped. A match needs both package and class name.
            if (service.getResolveInfo() == null) continue;
            ServiceInfo info = service.getResolveInfo().serviceInfo;
            if (info != null && expected.getPackageName().equals(info.packageName)
                    && expected.getClassName().equals(info.name)) return true;
        }
        return false;
    }

    public static boolean includes(Context context, String value) {
        if (value == null || value.isEmpty()) return false;
        ComponentName expected = new ComponentName(context, BridgeService.class);
        for (String item : value.split(":")) {
            // unflattenFromString expands a short form such as pkg/.Name against its package. An
            // item it cannot parse yields null and does not match.
            if (expected.equals(ComponentName.unflattenFromString(item))) return true;
        }
        return false;
    }

}
