/*
 * Drives the app interactively under Robolectric. main runs the single Session.run test through
 * JUnit, and that test reads commands from standard input until quit or until the task is empty.
 * Between commands, pump advances the main looper by the real time that has passed. It then plays
 * the system's part: the activities and services the app asked to start or stop become controller
 * calls, and a screen that finishes hands its result back. The task deque holds the screens with
 * the front at its head, and the services map keeps one controller per service class. The app's
 * data directory is copied in from STORAGE at the start and back out at the end.
 */
package lt.dortevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.LocaleManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PathMeasure;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: runs the app in the foreground with Robolectric as its Android. The main
 * looper runs all the time, in step with the real clock, so the app's own threads and sockets are
 * served; lines on standard input act as the person and the system around the app. The app's own
 * activities and services are created, started and destroyed as Android would; other apps'
 * screens are recorded. scripts/start runs it; the README lists its commands.
 */
public final class AppHost {
    /**
     * Arguments other than --qualifiers= are ignored.
     */
    public static void main(String[] args) {
        for (String arg : args) {
            // The qualifiers travel as a system property because JUnit, not main, starts the test
            // that reads them; "--qualifiers=" is 13 characters, hence the substring.
            if (arg.startsWith("--qualifiers=")) System.setProperty("apphost.qualifiers", arg.substring(13));
        }
        // Request.method runs only Session.run, so Robolectric sets up its Android environment
        // just as it would for a test.
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        // The exit status is 0 only when the session ended without a failure; exit also ends the
        // stdin reader and any threads the app left running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * One screen of the task: one of the app's activities, or another app's (controller null).
     */
    static final class Screen {
        /**
         * Null for another app's screen, which has no activity to drive and is known only by its
         * intent.
         */
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /**
         * Negative when nothing waits for a result; finish delivers a result only for a code of 0
         * or more.
         */
        final int requestCode;
        /**
         * The screen in front when this one was launched, which gets its result even if other
         * screens have come between them.
         */
        final Screen starter;
        /**
         * Starts true because setup resumes a new activity; pauseTop and finish read it so an
         * activity is not paused or stopped twice.
         */
        boolean resumed = true;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Screen starter) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.starter = starter;
        }
    }

    /**
     * Run as a JUnit test so that Robolectric supplies Android. NATIVE graphics lets shot draw
     * real pixels, and the CaptureShadows classes take over media projection and playback-capture
     * recording.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {CaptureShadows.ProjectionManager.class, CaptureShadows.Projection.class,
            CaptureShadows.PlaybackCaptureRecord.class})
    public static final class Session {
        // Defaults to target/apphost-data; run loads the app's data directory from here at the
        // start and saves it back at the end.
        static final Path STORAGE = Path.of(System.getProperty("apphost.storage", "target/apphost-data"));
        // The head is the front screen: push puts a screen on top and peek reads it.
        final Deque<Screen> task = new ArrayDeque<>();
        final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
        final List<String> otherApps = new ArrayList<>();
        // Requests already answered, so that allow answers each activity's last request at most
        // once, even when it is called again.
        final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
        Application app;
        // Nanosecond mark up to which the main looper has been advanced; pump moves it forward in
        // whole milliseconds only.
        long clock;
        // gesturesSeen counts the dispatched gestures that host has already printed; startId
        // numbers the start commands from 1.
        int gesturesSeen, startId;
        // The last application locale tags seen; null until the first pump reads them.
        String locales;
        // Set when the last screen finishes, which ends the command loop.
        boolean closed;

        @Test
        public void run() throws Exception {
            // A phone unless told otherwise.
            RuntimeEnvironment.setQualifiers(System.getProperty("apphost.qualifiers", "w411dp-h891dp-port"));
            app = RuntimeEnvironment.getApplication();
            // The phone's storage and its accessibility setting outlast the app, as on a phone.
            copy(STORAGE, app.getDataDir().toPath());
            // enableControl writes this file, so a later run turns control back on before the
            // first activity starts.
            if (Files.exists(STORAGE.resolve("accessibility_enabled"))) enableControl();
            // The phone's back camera, for the QR scanner; what it reads comes with `result ok`.
            android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
            camera.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
            // Registered as camera 0, so a lookup of the first camera finds a back-facing one.
            org.robolectric.shadows.ShadowCamera.addCameraInfo(0, camera);
            // A browser, for the links that the PC sends.
            ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
            IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
            links.addCategory(Intent.CATEGORY_BROWSABLE);
            links.addCategory(Intent.CATEGORY_DEFAULT);
            links.addDataScheme("https");
            links.addDataScheme("http");
            // The browser activity has to be known to the package manager before a filter can be
            // attached to it; it answers http and https links.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
            // Media plays at a middle volume; other apps' sound comes with `play-tone`.
            app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
            // Every AudioRecord read goes to Playback, so captured audio is the tone set with
            // play-tone, or silence.
            ShadowAudioRecord.setSource(new Playback());
            // requestCode -1 and no starter mean that no result is delivered when MainActivity
            // finishes.
            task.push(new Screen(Robolectric.buildActivity(MainActivity.class).setup(), null, -1, null));
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            // The reader blocks on stdin so the main thread can keep pumping the looper; end of
            // input turns into quit.
            Thread reader = new Thread(() -> {
                try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = input.readLine()) != null; ) lines.add(line);
                } catch (Exception ignored) {
                }
                lines.add("quit");
            }, "apphost-stdin");
            // Daemon, so a reader still blocked on input doesn't keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
            // The clock starts just before the first pump, so pump replays only the time that
            // passes from here on.
            clock = System.nanoTime();
            pump();
            System.out.println("started: MainActivity (commands: screen, tap TEXT, back, wait MS, shot FILE, "
                    + "enable-control, allow PERMISSION, result ok|cancel [TEXT], host, play-tone HZ, quit)");
            while (!closed) {
                // The 10 ms poll limits how long the looper stands still, so posted callbacks and
                // the app's threads are still served while no command arrives.
                String line = lines.poll(10, TimeUnit.MILLISECONDS);
                pump();
                if (line == null || line.trim().isEmpty()) continue;
                System.out.println("> " + line.trim());
                try {
                    // Only quit returns false; an exception from a command is printed and the loop
                    // goes on.
                    if (!command(line.trim())) break;
                } catch (Exception error) {
                    System.out.println("error: " + error);
                }
                pump();
                System.out.flush();
            }
            // Waits for pending SharedPreferences apply() writes to reach disk before the data
            // directory is copied out.
            QueuedWork.waitToFinish();
            copy(app.getDataDir().toPath(), STORAGE);
        }

        // Copies the tree under from into to, replacing files that have the same name and leaving
        // files found only in to. A missing source, as on the first run, copies nothing.
        static void copy(Path from, Path to) throws IOException {
            if (!Files.isDirectory(from)) return;
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    // Resolving by string lets the two paths be on different file systems; the
                    // walk's first entry is from itself, which maps onto to.
                    Path target = to.resolve(from.relativize(path).toString());
                    if (Files.isDirectory(path)) Files.createDirectories(target);
                    else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        boolean command(String line) throws Exception {
            // Only the first space splits, so tap and result keep any spaces in their argument.
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "quit":
                    return false;
                case "screen":
                    screen(front());
                    break;
                case "tap":
                    tap(rest);
                    break;
                case "back":
                    back();
                    break;
                case "wait":
                    // wait sleeps in 10 ms steps and pumps after each one, so the app runs for
                    // that long on the real clock.
                    long end = System.nanoTime() + Long.parseLong(rest) * 1_000_000L;
                    while (System.nanoTime() < end) {
                        Thread.sleep(10);
                        pump();
                    }
                    break;
                case "shot":
                    shot(rest);
                    break;
                case "enable-control":
                    enableControl();
                    break;
                case "allow":
                    // A bare name such as CAMERA becomes android.permission.CAMERA; a name that
                    // contains a dot is used as given.
                    allow(rest.contains(".") ? rest : "android.permission." + rest);
                    break;
                case "result":
                    String[] parts = rest.split(" ", 2);
                    // The first word decides ok or cancel; anything after it is passed on as the
                    // text, which is the scanned code for the QR scanner.
                    result("ok".equals(parts[0]), parts.length > 1 ? parts[1] : null);
                    break;
                case "host":
                    host();
                    break;
                case "play-tone":
                    Playback.hz = Double.parseDouble(rest);
                    System.out.println(Playback.hz > 0 ? "another app plays a " + rest + " Hz tone" : "other apps are silent");
                    break;
                default:
                    System.out.println("unknown command: " + words[0]);
            }
            return true;
        }

        /**
         * Runs the main looper up to now on the real clock, then does Android's part.
         */
        void pump() throws Exception {
            // Only whole milliseconds are replayed and the rest stays between clock and now: after
            // 25.7 ms the looper idles for 25 ms, and the 0.7 ms carries over to the next pump.
            long elapsed = (System.nanoTime() - clock) / 1_000_000L;
            clock += elapsed * 1_000_000L;
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(elapsed));
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) startActivity(started);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
            while ((intent = shadowOf(app).getNextStoppedService()) != null) stopService(serviceClass(intent));
            // A copy, because stopService removes entries from the map during the loop.
            for (Class<?> type : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(type).get()).isStoppedBySelf()) stopService(type);
            }
            // A copy, because finish removes screens from the task during the loop.
            for (Screen screen : new ArrayList<>(task)) {
                if (screen.controller != null && screen.controller.get().isFinishing()) {
                    ShadowActivity shadow = shadowOf(screen.controller.get());
                    finish(screen, shadow.getResultCode(), shadow.getResultIntent());
                }
            }
            followLocale();
            // A last idle runs whatever the lifecycle calls above posted, without moving the
            // clock.
            ShadowLooper.shadowMainLooper().idle();
        }

        void startActivity(ShadowActivity.IntentForResult started) throws Exception {
            Intent intent = started.intent;
            // The request stays pending here; allow answers it later through the activity's last
            // requested permission.
            if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // The system's permission question, answered with `allow`.
                System.out.println("permission asked: " + String.join(", ", intent.getStringArrayExtra(
                        android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (answer with allow)");
                return;
            }
            ComponentName component = intent.getComponent();
            // Taken before pauseTop and the push, so the result goes back to the screen that was
            // in front at launch.
            Screen starter = task.peek();
            // pauseTop has to see the current front, so it runs before the new screen is pushed.
            pauseTop();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                // The app's own activities are built from the component's class name, which must
                // name an Activity subclass.
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                task.push(new Screen(Robolectric.buildActivity(type, intent).setup(), intent, started.requestCode, starter));
            } else {
                // Recorded for host to print, and pushed as a screen without a controller, which
                // result or back ends.
                otherApps.add(describe(intent));
                task.push(new Screen(null, intent, started.requestCode, starter));
            }
        }

        void pauseTop() {
            Screen top = task.peek();
            // An activity already paused by an earlier launch is not paused again.
            if (top != null && top.controller != null && top.resumed) top.controller.pause().stop();
            if (top != null) top.resumed = false;
        }

        /**
         * A screen ends: its result goes back to the screen that started it, and the one below
         * comes back to the front.
         */
        void finish(Screen screen, int resultCode, Intent data) {
            // Taken before removal. A resumed activity is paused and then stopped; a front one
            // that isn't resumed is still stopped; one lower in the task was already stopped by
            // pauseTop, so it is only destroyed.
            boolean wasTop = task.peek() == screen;
            task.remove(screen);
            if (screen.controller != null) {
                if (screen.resumed) screen.controller.pause();
                if (screen.resumed || wasTop) screen.controller.stop();
                screen.controller.destroy();
            }
            // A result goes back only when a request code was given and the starter is one of the
            // app's own activities.
            if (screen.requestCode >= 0 && screen.starter != null && screen.starter.controller != null) {
                shadowOf(screen.starter.controller.get()).callOnActivityResult(screen.requestCode, resultCode, data);
            }
            Screen top = task.peek();
            // An empty task means the app's last screen has gone, which ends the loop in run.
            if (top == null) {
                System.out.println("the app has closed");
                closed = true;
            } else if (!top.resumed) {
                if (top.controller != null) top.controller.restart().resume();
                top.resumed = true;
            }
        }

        /**
         * The language chosen for the app (LocaleManager) becomes the configuration, and the
         * app's activities are recreated with it, as Android does.
         */
        void followLocale() {
            String tags = app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags();
            if (tags.equals(locales)) return;
            // The first reading only sets the qualifiers; the activities are recreated only on a
            // later change.
            boolean first = locales == null;
            locales = tags;
            // An empty list, meaning no app-specific language, leaves the qualifiers as they are.
            if (tags.isEmpty()) return;
            // Only the language of the first tag is applied: for "pt-BR,en" the qualifier added is
            // "+pt".
            RuntimeEnvironment.setQualifiers("+" + tags.split(",")[0].split("-")[0]);
            if (first) return;
            for (Screen screen : task) {
                if (screen.controller != null) screen.controller.recreate();
            }
        }

        void startService(Intent intent) throws Exception {
            Class<? extends Service> type = serviceClass(intent);
            // One controller per service class, so a second start reuses the created service and
            // only delivers another start command.
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            // startId grows with every start, so each command gets a new id, starting at 1.
            controller.withIntent(intent).startCommand(0, ++startId);
        }

        void stopService(Class<?> type) {
            // Removed first, so a later start builds and creates the service anew.
            ServiceController<? extends Service> controller = services.remove(type);
            if (controller != null) controller.destroy();
        }

        Class<? extends Service> serviceClass(Intent intent) throws ClassNotFoundException {
            // Needs an explicit intent; one without a component throws.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }

        /**
         * What Android does when the user turns the service on in accessibility settings.
         */
        void enableControl() throws IOException {
            Files.createDirectories(STORAGE);
            // The marker that run checks at the start, so the setting lasts across runs.
            Files.writeString(STORAGE.resolve("accessibility_enabled"), "BridgeService\n");
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    new ComponentName(app, BridgeService.class).flattenToString());
            ServiceController<? extends Service> controller = services.get(BridgeService.class);
            // Reuses a BridgeService that a start already created, so onServiceConnected reaches
            // that same instance.
            if (controller == null) {
                controller = Robolectric.buildService(BridgeService.class).create();
                services.put(BridgeService.class, controller);
            }
            ((BridgeService) controller.get()).onServiceConnected();
            // Observers of this setting's URI are told, so anything that watches it reads the new
            // value.
            app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), null);
            System.out.println("accessibility service on: BridgeService connected");
        }

        void allow(String permission) {
            // Granting first lets checkSelfPermission below report the new state for each
            // requested name.
            shadowOf(app).grantPermissions(permission);
            for (Screen screen : task) {
                if (screen.controller == null) continue;
                Activity activity = screen.controller.get();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // Each activity's latest request is answered once; activities with no request, or
                // with one already answered, are skipped.
                if (request == null || answered.contains(request)) continue;
                answered.add(request);
                int[] grants = new int[request.requestedPermissions.length];
                // Results are read back name by name, so permissions asked for together but not
                // yet allowed are reported as denied.
                for (int i = 0; i < grants.length; i++) grants[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
            }
            System.out.println("granted " + permission);
        }

        /**
         * The screen in front returns a result: another app's (settings, capture consent), or the
         * QR scanner, for which TEXT is what the camera read.
         */
        void result(boolean ok, String text) {
            Screen top = task.peek();
            Intent data = null;
            // For the scanner, ok with text returns the Intents.Scan extras of a read QR code; ok
            // without text, or cancel, returns no data.
            if (top.controller != null && top.controller.get() instanceof PairingCaptureActivity) {
                if (ok && text != null) {
                    data = new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, text)
                            .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
                }
            } else if (top.controller == null && ok) {
                // Another app's screen that agrees returns a non-null data intent carrying a
                // marker extra; cancel returns none.
                data = new Intent().putExtra("granted_by", "apphost");
            } else if (top.controller != null) {
                // The app's own screens end only through their own code, by back or tap.
                System.out.println("the app's own screen is in front; use back or tap");
                return;
            }
            finish(top, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }

        void back() {
            // Back goes to an open dialog first, then ends another app's screen with a cancel, and
            // otherwise reaches the activity: through ComponentActivity's dispatcher so registered
            // callbacks run, or else through onBackPressed called by reflection.
            Dialog dialog = dialog();
            Screen top = task.peek();
            if (dialog != null) {
                dialog.cancel();
            } else if (top.controller == null) {
                finish(top, Activity.RESULT_CANCELED, null);
            } else if (top.controller.get() instanceof androidx.activity.ComponentActivity) {
                ((androidx.activity.ComponentActivity) top.controller.get()).getOnBackPressedDispatcher().onBackPressed();
            } else {
                ReflectionHelpers.callInstanceMethod(top.controller.get(), "onBackPressed");
            }
        }

        Dialog dialog() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searched from the newest, so the most recently shown dialog that is still open
            // counts as the front one.
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing()) return shown.get(i);
            }
            return null;
        }

        /**
         * The root view of the front window: a dialog's, else the front activity's; null when
         * another app's screen is in front.
         */
        View front() {
            Dialog dialog = dialog();
            // An open dialog's window is in front of the activity, so its views are what screen
            // and tap see.
            if (dialog != null) return dialog.getWindow().getDecorView();
            Screen top = task.peek();
            if (top.controller == null) {
                System.out.println("[another app's screen: " + describe(top.intent) + "]");
                return null;
            }
            // The decor view is the root, so the whole window, bars included, is walked.
            return top.controller.get().getWindow().getDecorView();
        }

        void screen(View view) {
            // Hidden views and everything under them are left out, so only what is on screen is
            // printed.
            if (view == null || !view.isShown()) return;
            CharSequence description = view.getContentDescription();
            // CompoundButton and Button are TextView subclasses, so they have to be tested before
            // the TextView branch.
            if (view instanceof CompoundButton) {
                CompoundButton button = (CompoundButton) view;
                System.out.println("[switch] " + button.getText() + " (" + (button.isChecked() ? "on" : "off")
                        + (button.isEnabled() ? "" : ", disabled") + ")");
            } else if (view instanceof Button) {
                System.out.println("[button] " + ((Button) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
            } else if (view instanceof TextView) {
                TextView text = (TextView) view;
                if (text instanceof android.widget.CheckedTextView) {
                    System.out.println("[item] " + text.getText() + (((android.widget.CheckedTextView) text).isChecked() ? " (chosen)" : ""));
                } else if (text.getText().length() > 0) {
                    System.out.println(text.getText());
                } else if (description != null && view.isClickable()) {
                    // An empty TextView is printed only when it is clickable and has a content
                    // description.
                    System.out.println("[menu] " + description);
                }
            } else if (view instanceof ImageView && description != null) {
                System.out.println("[image] " + description);
            } else if (view instanceof com.google.android.material.navigation.NavigationBarItemView) {
                com.google.android.material.navigation.NavigationBarItemView item =
                        (com.google.android.material.navigation.NavigationBarItemView) view;
                System.out.println("[tab] " + item.getItemData().getTitle() + (item.getItemData().isChecked() ? " (selected)" : ""));
                // Returning before the child walk means a tab prints one line and nothing for the
                // views inside it.
                return;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) screen(group.getChildAt(i));
            }
        }

        void tap(String text) {
            List<View> matches = new ArrayList<>();
            // All matching views are collected first; the first of them that leads to a tappable
            // view gets the tap.
            find(front(), text, matches);
            for (View match : matches) {
                // From each match the walk climbs through its parents to the first view that can
                // take the tap.
                for (View view = match; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                    // Rows in a list are tapped through their AdapterView, so its item click
                    // listener gets the row's position and id.
                    if (view.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                        return;
                    }
                    // Selectable text is passed over, so the walk carries on up to its parent.
                    if (view.isClickable() && view.isEnabled() && !(view instanceof TextView && ((TextView) view).isTextSelectable())) {
                        view.performClick();
                        return;
                    }
                }
            }
            // The two messages tell apart no view with that text and views that have it but
            // nothing tappable above them.
            System.out.println(matches.isEmpty() ? "nothing to tap: " + text : "not tappable: " + text);
        }

        void find(View view, String text, List<View> matches) {
            if (view == null || !view.isShown()) return;
            // Matching is exact, either on a TextView's text or on the content description turned
            // into a string.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                    || text.contentEquals(String.valueOf(view.getContentDescription()))) {
                matches.add(view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), text, matches);
            }
        }

        void shot(String file) throws Exception {
            Screen top = task.peek();
            if (top.controller == null) {
                System.out.println("[another app's screen: " + describe(top.intent) + "]");
                return;
            }
            View activity = top.controller.get().getWindow().getDecorView();
            // The bitmap has the window's laid-out size, so the shot matches the configured
            // screen.
            Bitmap bitmap = Bitmap.createBitmap(activity.getWidth(), activity.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            activity.draw(canvas);
            Dialog dialog = dialog();
            if (dialog != null) {
                View window = dialog.getWindow().getDecorView();
                // With a dialog open, the activity is dimmed by a black layer with alpha 0x66 of
                // 0xFF, about 40%, and the dialog is drawn on top.
                canvas.drawColor(0x66000000);
                // Centres the dialog: a 1080 by 2400 shot and a 900 by 600 dialog give an offset
                // of (90, 900).
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            try (FileOutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("saved " + file);
        }

        /**
         * What the phone shows beside the app.
         */
        void host() {
            ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
            // Only the first clip item's text is printed; an empty clipboard prints nothing after
            // the colon.
            System.out.println("clipboard: " + (clip == null ? "" : clip.getItemAt(0).getText()));
            for (String started : otherApps) System.out.println("other app started: " + started);
            // Cleared after printing, so each host call lists only the apps started since the last
            // one.
            otherApps.clear();
            for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            for (ServiceController<? extends Service> service : services.values()) {
                Notification notification = shadowOf(service.get()).getLastForegroundNotification();
                // A service that has stopped being in the foreground no longer shows its
                // notification, so it is left out.
                if (notification != null && !shadowOf(service.get()).isForegroundStopped()) {
                    System.out.println("foreground notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            AudioManager audio = app.getSystemService(AudioManager.class);
            System.out.println("media volume: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " of "
                    + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            // Reads the window manager's list of root views to find the accessibility overlay
            // window; its first child is taken as the cursor, and its translation as the cursor's
            // position.
            List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
            for (View view : views) {
                if (view.getLayoutParams() instanceof WindowManager.LayoutParams
                        && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) {
                    View cursor = ((ViewGroup) view).getChildAt(0);
                    System.out.println("overlay window: cursor at (" + Math.round(cursor.getTranslationX()) + ", "
                            + Math.round(cursor.getTranslationY()) + ")");
                }
            }
            BridgeService service = BridgeService.instance;
            if (service == null) return;
            List<ShadowAccessibilityService.GestureDispatch> gestures = ((ShadowAccessibilityService) shadowOf(service)).getGesturesDispatched();
            // Only gestures dispatched since the last host call are printed, after which
            // gesturesSeen moves to the end.
            for (ShadowAccessibilityService.GestureDispatch gesture : gestures.subList(gesturesSeen, gestures.size())) {
                // Only the first stroke of each gesture is reported.
                android.accessibilityservice.GestureDescription.StrokeDescription stroke = gesture.description().getStroke(0);
                PathMeasure measure = new PathMeasure(stroke.getPath(), false);
                float[] start = new float[2];
                float[] end = new float[2];
                measure.getPosTan(0, start, null);
                measure.getPosTan(measure.getLength(), end, null);
                android.graphics.RectF bounds = new android.graphics.RectF();
                stroke.getPath().computeBounds(bounds, true);
                // A zero-length path is a tap, reported at its bounds' top-left corner; otherwise
                // PathMeasure gives the start, end and length.
                System.out.println("gesture: " + (measure.getLength() == 0 ? "tap at (" + Math.round(bounds.left) + ", " + Math.round(bounds.top) + ")"
                        : "stroke from (" + Math.round(start[0]) + ", " + Math.round(start[1]) + ") to (" + Math.round(end[0]) + ", "
                        + Math.round(end[1]) + "), " + Math.round(measure.getLength()) + " px long")
                        + ", " + stroke.getDuration() + " ms");
            }
            gesturesSeen = gestures.size();
        }

        /**
         * What other apps play, as playback capture hears it: a tone (or silence), 48 kHz mono
         * 16-bit, delivered as fast as it plays.
         */
        static final class Playback implements ShadowAudioRecord.AudioRecordSource {
            /**
             * Volatile because play-tone writes it on the main thread while the app's capture
             * thread reads it.
             */
            static volatile double hz;
            /**
             * Samples delivered since start; together with start it fixes when the next block is
             * due.
             */
            long played;
            long start = System.nanoTime();

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Two bytes per 16-bit sample.
                int samples = size / 2;
                // The moment by which the requested samples have been played: at 48 kHz a
                // 960-sample block is due 20 ms after the one before it.
                long due = start + (played + samples) * 1_000_000_000L / 48_000;
                // A recorder that was not read for a while starts again from now.
                if (System.nanoTime() - due > 100_000_000L) start += System.nanoTime() - due;
                try {
                    // Sleeping until due paces reads at playback speed, as a blocking recorder
                    // would.
                    Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException stopped) {
                    // An interrupted read returns no bytes and leaves played unchanged.
                    return 0;
                }
                for (int i = 0; i < samples; i++) {
                    // Amplitude 16 000 out of the 32 767 a short can hold; the phase comes from
                    // the running sample count, so consecutive blocks join without a jump.
                    short value = (short) (hz > 0 ? 16_000 * Math.sin(2 * Math.PI * hz * (played + i) / 48_000) : 0);
                    // Little-endian: the low byte first, then the high byte.
                    data[offset + 2 * i] = (byte) value;
                    data[offset + 2 * i + 1] = (byte) (value >> 8);
                }
                played += samples;
                return samples * 2;
            }
        }

        String describe(Intent intent) {
            // Prefers the action and falls back to the component's short name; the data and the
            // target package are added when present.
            return (intent.getAction() != null ? intent.getAction() : intent.getComponent().flattenToShortString())
                    + (intent.getData() == null ? "" : " " + intent.getData())
                    + (intent.getPackage() == null ? "" : " (" + intent.getPackage() + ")");
        }
    }
}
