/*
 * Builds the whole interface in code and keeps it in step with BridgeService.instance, the pairing
 * view model, the permission tracker and the static flags of AudioService. onCreate applies the
 * stored theme and language, registers every result launcher, and builds the toolbar, a bottom bar
 * or a side rail chosen by screen size, and one content frame. showDestination fills that frame
 * for one of four destinations and stores the widgets it creates in fields. refreshUi reads the
 * live state and writes it into whichever of those fields are non-null, so any caller can run it
 * on any destination. Turning audio on runs through the switch, the microphone permission,
 * screen-capture consent and onCaptureResult, and ends with AudioService being started and told
 * whether to mute.
 */
package lt.dortevia.android;

import android.app.LocaleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.google.android.material.snackbar.Snackbar;
import com.journeyapps.barcodescanner.ScanContract;

/**
 * The view fields below hold only the widgets of the destination on screen; showDestination sets
 * them all to null before it builds new ones, and refreshUi skips every one that is null.
 */
public final class MainActivity extends AppCompatActivity {
    public static final int NO_FLAGS = 0;
    /**
     * Home and settings match the two navigation items; audio and help have no item, so they are
     * reached from buttons and get a back icon in the toolbar.
     */
    static final int DESTINATION_HOME = 0;
    static final int DESTINATION_AUDIO = 1;
    static final int DESTINATION_HELP = 2;
    static final int DESTINATION_SETTINGS = 3;
    /**
     * Runs on the main looper, so refreshRunnable touches views on the UI thread; onDestroy drops
     * everything still queued here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by showDestination, saved in onSaveInstanceState and read back in onCreate before
     * the first showDestination call.
     */
    public int destination;
    /**
     * Shows or hides the manual pairing block; the scan button sets it to false and the manual
     * button to true, each followed by a refresh.
     */
    public boolean manualPairing;
    /**
     * Set only around the setChecked call in refreshUi, so the switch listener can tell a refresh
     * apart from a tap by the user.
     */
    public boolean updatingAudioSwitch;
    /**
     * True from the moment the user turns audio on until capture starts, fails or times out; while
     * true the audio switch stays disabled.
     */
    public boolean audioPending;
    /**
     * An uptimeMillis value after which a pending start is given up; 0 means no deadline is set.
     */
    public long audioStartDeadline;
    /**
     * Each of these widgets exists only on the destination that creates it, so every use in
     * refreshUi is behind a null check.
     */
    public TextView statusView;
    public TextView trustedPcText;
    public TextView wifiStatusText;
    public TextView codeText;
    public TextView approvalText;
    public MaterialButton approveButton;
    public MaterialButton rejectButton;
    public MaterialButton forgetButton;
    /**
     * The placement last drawn. The empty string never equals a stored value, which defaults to
     * "none", so resetting it forces the next refresh to redraw the placement image and text.
     */
    public String lastPlacement = "";
    public CoordinatorLayout rootLayout;
    public MaterialToolbar toolbar;
    public ImageView placementImage;
    public TextView placementText;
    public TextView pairHint;
    public TextView pointerText;
    public TextView addressText;
    public TextView pairMessageText;
    public MaterialButton pauseButton;
    public MaterialSwitch audioSwitch;
    public TextView audioStatusText;
    public TextView audioSummaryText;
    public TextView connectionStatus;
    public TextView permissionStatusText;
    public TextView controlBodyText;
    /**
     * All five launchers are registered in onCreate, as the Activity Result API requires
     * registration before the activity is started.
     */
    public ActivityResultLauncher captureLauncher;
    public ActivityResultLauncher permissionLauncher;
    public ActivityResultLauncher settingsLauncher;
    public ActivityResultLauncher scanLauncher;
    public ActivityResultLauncher microphoneLauncher;
    public PairingViewModel pairingModel;
    /**
     * Copied from the view model state on each refresh and used to disable the pairing, forget,
     * approve and reject buttons while pairing work runs.
     */
    public boolean pairingBusy;
    /**
     * Carried across recreation under the key pairing_message.
     */
    public long pairingMessageTime;
    /**
     * Created in onCreate with refreshUi as its callback, started in onResume and stopped in
     * onPause and onDestroy.
     */
    public PermissionGuide.Tracker permissionTracker;
    public FrameLayout contentFrame;
    /**
     * Either a BottomNavigationView or a NavigationRailView; instanceof checks on it choose the
     * snackbar anchor and the width kept free in the content gutters.
     */
    public NavigationBarView navBar;

    /**
     * Sections shown or hidden as a whole by refreshUi; all are created only on the home
     * destination.
     */
    public LinearLayout setupSection;
    public LinearLayout controlSection;
    public LinearLayout pairSection;
    public LinearLayout approvalSection;
    public LinearLayout audioSection;
    public LinearLayout manualPairSection;
    public MaterialButton enableControlButton;
    public MaterialButton controlHelpButton;
    public MaterialButton scanButton;
    public MaterialButton manualButton;
    /**
     * Posted in onResume and removed in onPause, so it only runs while the activity is in the
     * foreground.
     */
    public final ActivityRefreshTask refreshRunnable = new ActivityRefreshTask(this, 10);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The night mode is set before super.onCreate so the activity is created with the stored
        // theme, not recreated after; the default follows the system setting.
        SharedPreferences appearance = getSharedPreferences("appearance", MODE_PRIVATE);
        AppCompatDelegate.setDefaultNightMode(appearance.getInt("theme", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Before Android 13 the stored language is applied through AppCompat.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(appearance.getString("language", "en")));
        }
        // Runs only after theme and, before Android 13, language have been applied.
        super.onCreate(savedInstanceState);
        // ViewModelProvider returns the same PairingViewModel after a configuration change, so
        // pairing state survives rotation.
        pairingModel = new ViewModelProvider(this).get(PairingViewModel.class);
        // The tracker receives refreshUi as its callback; it must exist before onResume starts it
        // and before any refresh reads its state.
        permissionTracker = new PermissionGuide.Tracker(this, this::refreshUi);
        // Discard the stored Bluetooth preferences.
        getSharedPreferences("dortevia_bluetooth", MODE_PRIVATE).edit().clear().apply();
        if (savedInstanceState != null) pairingMessageTime = savedInstanceState.getLong("pairing_message");
        // Only when AudioService.active is false; with a running audio service the local mute
        // state is left alone.
        if (!AudioService.active) LocalMediaMute.recover(this);
        // From Android 13 the platform LocaleManager holds the app language; the stored language,
        // default en, is applied only when no per-app locale is set, so a choice made in system
        // settings is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager manager = getSystemService(LocaleManager.class);
            if (manager.getApplicationLocales().isEmpty()) {
                manager.setApplicationLocales(LocaleList.forLanguageTags(
                        appearance.getString("language", "en")));
            }
        }
        // Restores the fields written in onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            destination = savedInstanceState.getInt("destination");
            manualPairing = savedInstanceState.getBoolean("manual");
            audioPending = savedInstanceState.getBoolean("audio_pending");
            audioStartDeadline = savedInstanceState.getLong("audio_start_deadline");
        }
        // Both the screen-capture consent and the AudioCaptureActivity stop request report here.
        // After a stop, audioPending is already false, so onCaptureResult only refreshes.
        captureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onCaptureResult);
        // Consent screens only change state that refreshUi reads, so the result itself is ignored.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> refreshUi());
        scanLauncher = registerForActivityResult(new ScanContract(), new ActivityResultHandler(this, 4));
        microphoneLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultHandler(this, 3));
        // On return from system settings the guide's onboarding step continues with the same
        // callbacks startPermissionGuide passes; launchSettings goes back through this launcher,
        // so settings can be opened again and again in one flow.
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> PermissionGuide.completeOnboarding(this, new PermissionGuide.Listener() {
                    @Override
                    public void refreshUi() {
                        MainActivity.this.refreshUi();
                    }

                    @Override
                    public void submitPairing(String value) {
                        MainActivity.this.submitPairing(value);
                    }

                    @Override
                    public void copyText(String text) {
                        copyToClipboard(text);
                    }

                    @Override
                    public void showResource(int resource) {
                        showSnackbar(resource);
                    }

                    @Override
                    public void launchSettings(Intent intent) {
                        settingsLauncher.launch(intent);
                    }

                    @Override
                    public void launchConsent(Intent intent) {
                        permissionLauncher.launch(intent);
                    }
                }));
        // The window draws behind the system bars; the insets listener below then pads the content
        // so nothing sits under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        rootLayout = new CoordinatorLayout(this);
        rootLayout.setBackgroundColor(getColor(R.color.surface));
        LinearLayout root = newColumn();
        rootLayout.addView(root, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Pads the content clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Insets are returned unconsumed so child views can still read them.
            return insets;
        });
        // True unless night mode is on, in which case status and navigation bar icons are drawn
        // light on the dark surface.
        boolean lightSystemBars = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;

        toolbar = new MaterialToolbar(this);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(getColor(R.color.on_surface));
        toolbar.setLogo(R.drawable.pb_brand_mark);
        // The navigation icon is set only on audio and help, so this click always leads back home.
        toolbar.setNavigationOnClickListener(view -> showDestination(DESTINATION_HOME));
        toolbar.getMenu().add(R.string.nav_help)
                .setIcon(iconDrawable("help", getColor(R.color.on_surface), dp(24)))
                .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Help is the only menu item, so any menu click opens help.
        toolbar.setOnMenuItemClickListener(item -> {
            showDestination(DESTINATION_HELP);
            return true;
        });
        toolbar.setContentInsetsRelative(dp(20), dp(20));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

        // Compact means narrower than 600dp and at least 480dp tall. A phone at 411 by 891dp gets
        // the bottom bar; the same phone turned to 891 by 411dp, or a tablet 800dp wide, gets the
        // side rail.
        boolean compact = getResources().getConfiguration().screenWidthDp < 600
                && getResources().getConfiguration().screenHeightDp >= 480;
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(compact ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Height 0 with weight 1 lets this row fill everything below the 64dp toolbar.
        root.addView(main, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        navBar = compact ? new BottomNavigationView(this) : new NavigationRailView(this);
        navBar.getMenu().add(0, R.id.nav_connection, 0, R.string.nav_connection)
                .setIcon(iconDrawable("bridge", getColor(R.color.on_surface_variant), dp(24)));
        navBar.getMenu().add(0, R.id.nav_settings, 1, R.string.nav_settings)
                .setIcon(iconDrawable("settings", getColor(R.color.on_surface_variant), dp(24)));
        navBar.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        contentFrame = new FrameLayout(this);
        // Compact puts content above a bar at the bottom; otherwise a 96dp rail sits on the left
        // and the content takes the rest of the width.
        if (compact) {
            main.addView(contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            main.addView(navBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            main.addView(navBar, new LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.MATCH_PARENT));
            main.addView(contentFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Only the settings item maps to settings; any other item opens home.
        navBar.setOnItemSelectedListener(item -> {
            showDestination(item.getItemId() == R.id.nav_settings
                    ? DESTINATION_SETTINGS : DESTINATION_HOME);
            return true;
        });
        setContentView(rootLayout);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), rootLayout);
        controller.setAppearanceLightStatusBars(lightSystemBars);
        controller.setAppearanceLightNavigationBars(lightSystemBars);
        // Audio and help have no item of their own, so they select the connection item.
        navBar.setSelectedItemId(destination == DESTINATION_SETTINGS
                ? R.id.nav_settings : R.id.nav_connection);
        showDestination(destination);
        // Asks for insets again now that the listener is in place, so the padding is applied on
        // the first layout.
        ViewCompat.requestApplyInsets(root);
        // The observer is tied to this activity's lifecycle, so it receives updates only while the
        // activity is at least started.
        pairingModel.state.observe(this, new PairingStateObserver(this));
        getOnBackPressedDispatcher().addCallback(this, new MainBackCallback(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restarts the server only after consent and only if the service already exists; the
        // refresh task is removed before posting so just one copy is ever queued.
        permissionTracker.start();
        BridgeService service = BridgeService.instance;
        if (PermissionGuide.consented(this) && service != null) service.startServer();
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);
    }

    @Override
    public final void onPause() {
        // Stops tracking and refreshing before super.onPause, so nothing updates views while the
        // activity is in the background.
        permissionTracker.stop();
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Null check because the tracker is created partway through onCreate;
        // removeCallbacksAndMessages(null) empties the handler of every callback and message.
        if (permissionTracker != null) permissionTracker.stop();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read back in onCreate.
        outState.putInt("destination", destination);
        outState.putBoolean("manual", manualPairing);
        outState.putBoolean("audio_pending", audioPending);
        outState.putLong("pairing_message", pairingMessageTime);
        outState.putLong("audio_start_deadline", audioStartDeadline);
        super.onSaveInstanceState(outState);
    }

    /**
     * False when no BridgeService instance exists.
     */
    public static boolean isConnected() {
        BridgeService service = BridgeService.instance;
        return service != null && service.isConnected();
    }

    /**
     * Gathers service, network, permission and pairing state once, then updates every widget of
     * the current destination that is not null. Text goes through setTextIfChanged, so calling
     * this often costs little when nothing has changed.
     */
    public final void refreshUi() {
        BridgeService service = BridgeService.instance;
        String address = LocalNetwork.address(this);
        PermissionGuide.State permissionState = permissionTracker.state();
        boolean missingPermission = permissionState == PermissionGuide.State.DISABLED;
        boolean connected = isConnected();
        boolean pending = service != null && service.hasPending();
        // The server counts as ready only while it listens and its fingerprint is exactly 64
        // lowercase hex characters; an uppercase or shorter value fails the match.
        boolean serverReady = service != null && service.listening
                && service.fingerprint.matches("[0-9a-f]{64}");
        // A client at the IPv4 or IPv6 loopback address, in either IPv6 spelling, is shown with
        // the USB connection text.
        boolean usb = connected && ("127.0.0.1".equals(service.clientAddress)
                || "::1".equals(service.clientAddress) || "0:0:0:0:0:0:0:1".equals(service.clientAddress));
        // Unknown or missing placement values fall through to the none image and text.
        String placement = getSharedPreferences("bridge", MODE_PRIVATE)
                .getString("placement", "none");
        // Redraws only when the stored value differs from the one last drawn.
        if (placementImage != null && !placement.equals(lastPlacement)) {
            placementImage.setImageResource("top".equals(placement) ? R.drawable.pb_placement_top
                    : "left".equals(placement) ? R.drawable.pb_placement_left
                    : "right".equals(placement) ? R.drawable.pb_placement_right : R.drawable.pb_placement_none);
            lastPlacement = placement;
            placementText.setText("top".equals(placement) ? R.string.placement_top
                    : "left".equals(placement) ? R.string.placement_left
                    : "right".equals(placement) ? R.string.placement_right : R.string.placement_none);
        }
        boolean saved = PairingStore.saved(this);
        // The view model state must already hold a value here, as busy(), phase and message are
        // read from it without a null check.
        PairingViewModel.State busyState = pairingModel.state.getValue();
        pairingBusy = busyState.busy();
        if (statusView != null) {
            setTextRes(statusView, connected ? usb ? R.string.connection_usb
                    : R.string.connection_wifi : R.string.headline);
        }
        if (trustedPcText != null) {
            // Shows the stored client name, or the default label if no name is stored; without
            // saved pairing the no_trusted_pc text is used.
            setTextIfChanged(trustedPcText, saved
                    ? getSharedPreferences("bridge", MODE_PRIVATE)
                    .getString("clientName", getString(R.string.trusted_pc))
                    : getString(R.string.no_trusted_pc));
        }
        // Forget works for saved pairing or for a pending request, but not while pairing work
        // runs.
        if (forgetButton != null) forgetButton.setEnabled((saved || pending) && !pairingBusy);
        if (approveButton != null) approveButton.setEnabled(!pairingBusy);
        if (rejectButton != null) rejectButton.setEnabled(!pairingBusy);
        if (pairHint != null) {
            // The saving phase wins; otherwise saved pairing shows one of two hints depending on
            // whether the permission is DISABLED, and an unpaired phone shows the first pairing
            // hint.
            setTextRes(pairHint, busyState.phase == PairingViewModel.Phase.SAVING
                    ? R.string.pair_saving
                    : saved ? missingPermission ? R.string.pair_saved_permission : R.string.pair_saved
                    : R.string.first_pair);
        }
        if (pauseButton != null) pauseButton.setText(service != null && service.isPaused()
                ? R.string.resume_control : R.string.pause_control);
        if (audioSummaryText != null) {
            setTextIfChanged(audioSummaryText, getString(AudioService.active
                    ? R.string.audio_summary_on : R.string.audio_summary_off));
        }
        // Chosen in order. Connected over Wi-Fi gives connection_wifi; not connected, server ready
        // but no address gives wifi_missing; server not ready and stopped gives connection_error;
        // tracker RUNNING gives connection_starting; anything else asks PermissionGuide for an
        // unavailable message.
        int connectionResource = connected ? usb ? R.string.connection_usb
                : R.string.connection_wifi
                : serverReady ? address != null ? R.string.connection_ready
                : R.string.wifi_missing : service != null && service.serverStopped
                ? R.string.connection_error : permissionState == PermissionGuide.State.RUNNING
                ? R.string.connection_starting : PermissionGuide.unavailableResource(permissionState);
        if (connectionStatus != null) setTextRes(connectionStatus, connectionResource);
        if (permissionStatusText != null) {
            setTextRes(permissionStatusText, PermissionGuide.statusResource(permissionState));
        }
        if (enableControlButton != null) {
            setTextRes(enableControlButton, PermissionGuide.buttonResource(permissionState));
        }
        if (controlSection != null) {
            // Once control is RUNNING the whole control block is hidden.
            controlSection.setVisibility(permissionState == PermissionGuide.State.RUNNING
                    ? android.view.View.GONE : android.view.View.VISIBLE);
        }
        if (controlBodyText != null) {
            // The body text appears only for DISABLED; the help button for DISABLED or
            // NOT_REGISTERED.
            controlBodyText.setVisibility(permissionState == PermissionGuide.State.DISABLED
                    ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if (controlHelpButton != null) {
            controlHelpButton.setVisibility(permissionState == PermissionGuide.State.DISABLED
                    || permissionState == PermissionGuide.State.NOT_REGISTERED
                    ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if (setupSection != null) {
            // The setup block hides once the server is ready with a network address, or a request
            // is pending, or a client is connected. wifiStatusText is created together with
            // setupSection, so it is set here without a separate null check.
            setupSection.setVisibility(serverReady && address != null
                    || pending || connected ? android.view.View.GONE : android.view.View.VISIBLE);
            setTextRes(wifiStatusText, address == null ? R.string.wifi_missing : R.string.wifi_ready);
        }
        if (pairSection != null) {
            // Shown only when the server is ready and nothing is pending or connected. The scan
            // button also needs a network address, while manual pairing only needs the server; the
            // inner widgets are created with pairSection.
            pairSection.setVisibility(!serverReady || pending || connected ? android.view.View.GONE : android.view.View.VISIBLE);
            scanButton.setEnabled(serverReady && address != null && !pairingBusy);
            manualButton.setEnabled(serverReady && !pairingBusy);
            // A message id of 0 means there is no message to show.
            pairMessageText.setVisibility(busyState.message == 0 ? android.view.View.GONE : android.view.View.VISIBLE);
            if (busyState.message != 0) setTextRes(pairMessageText, busyState.message);
            manualPairSection.setVisibility(manualPairing ? android.view.View.VISIBLE : android.view.View.GONE);
            // The port number is appended to the local address shown for manual pairing.
            setTextIfChanged(addressText, address == null ? getString(R.string.wifi_missing)
                    : address + ":47862");
            // Only reached when serverReady holds, so the fingerprint has 64 characters; its first
            // 16 are shown in upper case, so "ab12..." is shown as "AB12...".
            setTextIfChanged(codeText, serverReady ? service.fingerprint.substring(0, 16).toUpperCase(java.util.Locale.ROOT)
                    : getString(R.string.not_ready));
        }
        if (approvalSection != null) {
            approvalSection.setVisibility(pending ? android.view.View.VISIBLE : android.view.View.GONE);
            // The approval text is built from the pending client's name and address.
            if (pending) setTextIfChanged(approvalText, getString(R.string.approval_body,
                    service.clientName, service.clientAddress));
        }
        if (audioSection != null) {
            // Pointer and audio controls appear only while a client is connected.
            audioSection.setVisibility(connected ? android.view.View.VISIBLE : android.view.View.GONE);
            setTextIfChanged(pointerText, getString(service != null && service.pointerActive()
                    ? R.string.pointer_phone : R.string.pointer_pc));
        }
        // A pending start ends when audio became active, the start failed, or the deadline passed.
        // With a deadline of 62000, uptime 61999 keeps waiting and 62000 clears it; a deadline of
        // 0 is never reached.
        if (AudioService.active || AudioService.startFailed
                || audioStartDeadline != 0 && android.os.SystemClock.uptimeMillis() >= audioStartDeadline) {
            audioPending = false;
            audioStartDeadline = 0;
        }
        if (audioSwitch != null) {
            // The flag makes the switch listener ignore this programmatic change.
            updatingAudioSwitch = true;
            audioSwitch.setChecked(AudioService.active);
            updatingAudioSwitch = false;
            // Turning on needs a connection over USB or with a network address, Android 10 or
            // later, and no start in progress; while audio is active the switch stays usable, so
            // it can always be turned off.
            audioSwitch.setEnabled((connected && (usb || address != null) || AudioService.active)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !audioPending);
            // The first matching case wins: no connection, then an old Android version, then
            // waiting, then a capture failure, then mute unavailable, then plain on or off.
            setTextRes(audioStatusText, !connected ? R.string.audio_connect
                    : Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? R.string.audio_unsupported
                    : audioPending ? R.string.audio_wait : AudioService.startFailed
                    ? R.string.audio_capture_error
                    : AudioService.localMuteFailed ? R.string.audio_mute_unavailable
                    : AudioService.active ? R.string.audio_on : R.string.audio_off);
        }
    }

    public final void setTextRes(TextView view, int resource) {
        setTextIfChanged(view, getString(resource));
    }

    /**
     * Compares the shown text first, so repeated refreshes with the same value make no setText
     * call.
     */
    public static void setTextIfChanged(TextView view, String text) {
        if (!view.getText().toString().equals(text)) view.setText(text);
    }

    /**
     * Empties the content frame and nulls every widget field, so refreshUi never writes to views
     * of the previous destination, then builds the new destination and refreshes it once.
     */
    public final void showDestination(int value) {
        destination = value;
        contentFrame.removeAllViews();
        // Only audio and help get a back icon; the toolbar navigation click always returns home.
        toolbar.setNavigationIcon(value == DESTINATION_AUDIO || value == DESTINATION_HELP
                ? iconDrawable("back", getColor(R.color.on_surface), dp(24)) : null);
        toolbar.setTitle(value == DESTINATION_AUDIO ? R.string.audio_title
                : value == DESTINATION_HELP ? R.string.help_title : R.string.app_name);
        statusView = null;
        trustedPcText = null;
        wifiStatusText = null;
        addressText = null;
        codeText = null;
        approvalText = null;
        approveButton = null;
        rejectButton = null;
        forgetButton = null;
        // Forces the placement image and text to be drawn on the next refresh.
        lastPlacement = "";
        placementImage = null;
        placementText = null;
        pairHint = null;
        pairMessageText = null;
        pauseButton = null;
        audioStatusText = null;
        audioSummaryText = null;
        audioSwitch = null;
        pointerText = null;
        connectionStatus = null;
        permissionStatusText = null;
        controlBodyText = null;
        enableControlButton = null;
        controlHelpButton = null;
        setupSection = null;
        controlSection = null;
        pairSection = null;
        manualPairSection = null;
        approvalSection = null;
        audioSection = null;
        scanButton = null;
        manualButton = null;

        ScrollView scrollView = new ScrollView(this);
        // fillViewport lets short content stretch to the full height of the frame.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        LinearLayout body = newColumn();
        int screenDp = getResources()
                .getConfiguration().screenWidthDp;
        // The rail takes 96dp from the width; the bottom bar takes none.
        int reserved = navBar instanceof NavigationRailView ? 96 : 0;
        // Content width is capped at 640dp, with 24dp minimum gutters.
        int gutter = Math.max(24, (screenDp - reserved - 640) / 2);
        body.setPadding(dp(gutter), dp(8), dp(gutter), dp(28));
        scrollView.addView(body);
        contentFrame.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (value == DESTINATION_HOME) {
            // Starts with the connected or headline text; refreshUi then replaces it with the USB,
            // Wi-Fi or headline text.
            statusView = addHeadline(body, isConnected()
                    ? R.string.connected : R.string.headline);
            addBody(body, R.string.subtitle);
            MaterialCardView visual = new MaterialCardView(this);
            visual.setRadius(dp(16));
            visual.setCardElevation(0);
            visual.setStrokeWidth(0);
            visual.setCardBackgroundColor(getColor(R.color.primary_container));
            LinearLayout.LayoutParams visualParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            visualParams.topMargin = dp(20);
            body.addView(visual, visualParams);
            placementImage = new ImageView(this);
            placementImage.setImageResource(R.drawable.pb_placement_none);
            placementImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            placementImage.setContentDescription(getString(R.string.device_illustration));
            LinearLayout visualContent = newColumn();
            visualContent.setPadding(dp(12), dp(12), dp(12), dp(16));
            visual.addView(visualContent);
            // Screens shorter than 480dp get a 110dp image instead of 160dp.
            int imageHeight = getResources().getConfiguration().screenHeightDp < 480 ? 110 : 160;
            visualContent.addView(placementImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(imageHeight)));
            connectionStatus = addTextView(visualContent, "",
                    R.style.TextAppearance_Material3_TitleMedium, R.color.on_primary_container);
            connectionStatus.setGravity(android.view.Gravity.CENTER);
            // A polite live region makes screen readers announce status changes without cutting
            // off other speech.
            connectionStatus.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
            placementText = addBody(visualContent, R.string.placement_none);
            placementText.setGravity(android.view.Gravity.CENTER);
            // Starts empty; refreshUi writes the hint for the current pairing state.
            pairHint = addBodyText(body, "");

            // Approve and reject go straight to the view model; refreshUi shows this section only
            // while a request is pending.
            approvalSection = newColumn();
            body.addView(approvalSection);
            addSectionHeader(approvalSection, R.string.approval_title);
            approvalText = addBodyText(approvalSection, "");
            approveButton = addButton(approvalSection, R.string.approve, "check", true,
                    view -> pairingModel.approve());
            rejectButton = addButton(approvalSection, R.string.reject, "close", false,
                    view -> pairingModel.reject());

            setupSection = newColumn();
            body.addView(setupSection);
            addSectionHeader(setupSection, R.string.setup_title);
            // The control block sits inside the setup block, so hiding the setup section hides it
            // as well.
            controlSection = newColumn();
            setupSection.addView(controlSection);
            permissionStatusText = addIconTitle(controlSection, "mouse");
            enableControlButton = addButton(controlSection, R.string.control_enable,
                    "mouse", true, view -> startPermissionGuide());
            controlBodyText = addBody(controlSection, R.string.control_body);
            controlHelpButton = addButton(controlSection, R.string.control_help, "help", false,
                    view -> showDestination(DESTINATION_HELP));
            wifiStatusText = addIconTitle(setupSection, "wifi");
            addBody(setupSection, R.string.wifi_body);
            addButton(setupSection, R.string.wifi_open, "wifi", false,
                    new MainMenuClickListener(this, 17));

            pairSection = newColumn();
            body.addView(pairSection);
            addSectionHeader(pairSection, R.string.pair_title);
            addBody(pairSection, R.string.pair_body);
            // manualPairing is cleared and the screen refreshed before the scan listener runs, so
            // the manual block is hidden when scanning starts.
            scanButton = addButton(pairSection, R.string.pair_scan, "qr", true, view -> {
                manualPairing = false;
                refreshUi();
                new MainMenuClickListener(this, 18).onClick(view);
            });
            manualButton = addButton(pairSection, R.string.pair_manual, "keyboard", false, view -> {
                manualPairing = true;
                refreshUi();
            });
            pairMessageText = addBodyText(pairSection, "");
            pairMessageText.setVisibility(android.view.View.GONE);

            manualPairSection = newColumn();
            pairSection.addView(manualPairSection);
            addSectionHeader(manualPairSection, R.string.pair_manual_title);
            addBody(manualPairSection, R.string.pair_manual_body);
            addBody(manualPairSection, R.string.address_label);
            addressText = addTextView(manualPairSection, "", R.style.TextAppearance_Material3_TitleMedium, R.color.on_surface);
            // The address and code are selectable, and each copy button reads the text at click
            // time, so it copies what refreshUi last wrote.
            addressText.setTextIsSelectable(true);
            addButton(manualPairSection, R.string.copy, "copy", false,
                    view -> copyToClipboard(addressText.getText().toString()));
            addBody(manualPairSection, R.string.code_label);
            codeText = addTextView(manualPairSection, "", R.style.TextAppearance_Material3_TitleMedium, R.color.on_surface);
            codeText.setTextIsSelectable(true);
            addButton(manualPairSection, R.string.copy, "copy", false,
                    view -> copyToClipboard(codeText.getText().toString()));

            audioSection = newColumn();
            body.addView(audioSection);
            pointerText = addIconTitle(audioSection, "mouse");
            addButton(audioSection, R.string.nav_audio, "audio", true,
                    view -> showDestination(DESTINATION_AUDIO));
            // Pausing is sent to BridgeService as an intent; refreshUi later sets the label from
            // isPaused.
            pauseButton = addButton(audioSection, R.string.pause_control, "pause", false,
                    view -> startService(new Intent(this, BridgeService.class)
                            .setAction(BridgeService.ACTION_TOGGLE_PAUSE)));
            audioSummaryText = addIconTitle(audioSection, "audio");
            addBody(audioSection, R.string.pc_control_preferences);
            addBody(body, R.string.usb_auto_help);
        } else if (value == DESTINATION_HELP) {
            addHeadline(body, R.string.help_title);
            addBody(body, R.string.help_subtitle);
            addSectionHeader(body, R.string.help_permission);
            // On help the permission status is plain body text, filled by refreshUi from the same
            // tracker state as on home.
            permissionStatusText = addBodyText(body, "");
            permissionStatusText.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
            enableControlButton = addButton(body, R.string.control_enable, "mouse", true,
                    view -> startPermissionGuide());
            // Only the restricted settings section starts expanded; the other help sections start
            // collapsed.
            addHelpSection(body, R.string.help_restricted_title, R.string.help_restricted, true);
            addButton(body, R.string.app_info, "help", false,
                    new MainMenuClickListener(this, 0));
            addButton(body, R.string.official_help, "help", false,
                    new MainMenuClickListener(this, 12));
            addHelpSection(body, R.string.help_protect_title, R.string.help_protect, false);
            addHelpSection(body, R.string.help_wifi_title, R.string.help_wifi, false);
            addHelpSection(body, R.string.help_controls_title, R.string.help_controls, false);
            addHelpSection(body, R.string.privacy_title, R.string.privacy_body, false);
            addSectionHeader(body, R.string.cursor_test_title);
            addBody(body, R.string.cursor_test_body);
            // The cursor test starts the same permission guide as the enable button.
            addButton(body, R.string.cursor_test_start, "mouse", false,
                    view -> startPermissionGuide());
        } else if (value == DESTINATION_AUDIO) {
            addHeadline(body, R.string.audio_title);
            addBody(body, R.string.audio_subtitle);
            ImageView audioVisual = new ImageView(this);
            audioVisual.setImageResource(R.drawable.pb_audio_route);
            audioVisual.setScaleType(ImageView.ScaleType.FIT_CENTER);
            audioVisual.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            body.addView(audioVisual, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200)));
            addSectionHeader(body, R.string.audio_switch);
            // Its checked state is set by refreshUi from AudioService.active, not kept from the
            // last tap.
            audioSwitch = new MaterialSwitch(this);
            audioSwitch.setText(R.string.audio_switch);
            audioSwitch.setMinHeight(dp(56));
            audioSwitch.setTextAppearance(R.style.TextAppearance_Material3_BodyLarge);
            body.addView(audioSwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            audioSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Ignores changes made by refreshUi itself.
                if (updatingAudioSwitch) return;
                // Without a connection turning audio on is refused, and refreshUi snaps the switch
                // back to the real audio state; turning it off always goes through.
                if (isChecked && !isConnected()) {
                    showSnackbar(R.string.audio_connect);
                    refreshUi();
                    return;
                }
                if (isChecked) {
                    // Capturing audio from other apps is refused below Android 10; refreshUi turns
                    // the switch back off.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        showSnackbar(R.string.audio_unsupported);
                        refreshUi();
                    } else {
                        audioPending = true;
                        // The switch stays disabled for at most 12 seconds while capture starts.
                        // For example, uptime 50000 gives a deadline of 62000. refreshUi clears the
                        // wait once that time passes, even if no result came back.
                        audioStartDeadline = android.os.SystemClock.uptimeMillis() + 12_000;
                        // Refreshes before any permission or consent dialog, so the switch is
                        // already disabled and shows the waiting text.
                        refreshUi();
                        // AudioService records only with the microphone permission; its answer
                        // continues in ActivityResultHandler 3.
                        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            microphoneLauncher.launch(new String[]{android.Manifest.permission.RECORD_AUDIO});
                        } else {
                            requestAudioCapture();
                        }
                    }
                } else {
                    // Turning off drops any pending start, asks AudioCaptureActivity to stop
                    // through captureLauncher, and recomputes the mute; onCaptureResult then only
                    // refreshes, since nothing is pending.
                    audioPending = false;
                    audioStartDeadline = 0;
                    captureLauncher.launch(new Intent(this, AudioCaptureActivity.class)
                            .setAction(AudioCaptureActivity.ACTION_STOP));
                    updateLocalMute();
                }
            });
            audioStatusText = addBodyText(body, "");
            audioStatusText.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
            addBody(body, R.string.pc_audio_preferences);
            // Opens the system app details page for this package.
            addButton(body, R.string.app_info, "help", false,
                    view -> startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                            android.net.Uri.parse("package:" + getPackageName()))));
            addSectionHeader(body, R.string.audio_limits_title);
            addBody(body, R.string.audio_limits);
            addBody(body, R.string.audio_phone_speaker);
        } else {
            addHeadline(body, R.string.nav_settings);
            addBody(body, R.string.phone_preferences);
            addSectionHeader(body, R.string.appearance);
            addButton(body, R.string.appearance, "display", false,
                    new MainMenuClickListener(this, 7));
            addButton(body, R.string.language, "keyboard", false,
                    new MainMenuClickListener(this, 8));
            addSectionHeader(body, R.string.trusted_pc);
            trustedPcText = addBodyText(body, "");
            // Forgetting needs a confirmation. The positive button clears the stored pairing,
            // tells BridgeService to forget its pairing, then confirms and refreshes.
            forgetButton = addButton(body, R.string.forget, "close", false, view -> new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.forget_title)
                            .setMessage(R.string.forget_body)
                            .setPositiveButton(R.string.forget, (dialog, which) -> {
                                PairingStore.forget(this);
                                startService(new Intent(this, BridgeService.class)
                                        .setAction(BridgeService.ACTION_FORGET_PAIRING));
                                showSnackbar(R.string.forgotten);
                                refreshUi();
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show());
            addButton(body, R.string.help_title, "help", false,
                    view -> showDestination(DESTINATION_HELP));
            addSectionHeader(body, R.string.diagnostics);
            // Built from Build fields only. The copy button below adds the app version, the API
            // level, the control, bridge and audio states and the cursor test figures.
            addBodyText(body, Build.MANUFACTURER + " " + Build.MODEL
                    + " · Android " + Build.VERSION.RELEASE);
            addButton(body, R.string.diagnostics_copy, "copy", false,
                    new MainMenuClickListener(this, 1));
            // The version is left empty if the package manager cannot find this package.
            String version;
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException error) {
                version = "";
            }
            addBodyText(body, getString(R.string.version_label, version));
            addButton(body, R.string.licenses, "help", false,
                    view -> startActivity(new Intent(this, LegalActivity.class)));
        }
        // Fills the new widgets at once instead of waiting for the next scheduled refresh.
        refreshUi();
    }

    /**
     * Checks in order: the server is ready, with the same fingerprint test as refreshUi, then a
     * network address exists, then the input parses. Each failure shows one snackbar and returns;
     * only a parsed link is passed to the view model with the server fingerprint.
     */
    public void submitPairing(String raw) {
        BridgeService service = BridgeService.instance;
        if (service == null || !service.listening || !service.fingerprint.matches("[0-9a-f]{64}")) {
            showSnackbar(service != null && service.serverStopped
                    ? R.string.connection_error : PermissionGuide.unavailableResource(permissionTracker.state()));
            return;
        }
        if (LocalNetwork.address(this) == null) {
            showSnackbar(R.string.wifi_missing);
            return;
        }
        PairingLink link;
        try {
            link = PairingLink.parse(raw);
        } catch (PairingLink.DownloadCode invalid) {
            showSnackbar(R.string.pair_download_code);
            return;
        } catch (Exception invalid) {
            showSnackbar(R.string.pair_invalid);
            return;
        }
        pairingModel.submit(link, service.fingerprint);
    }

    /**
     * Asks the user for screen-capture consent, which audio capture needs, and clears the pending
     * state if there is no connection to send audio to.
     */
    public final void requestAudioCapture() {
        if (!isConnected()) {
            audioPending = false;
            refreshUi();
            return;
        }
        try {
            MediaProjectionManager projection = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // From Android 14 the consent request is set up for the default display.
            Intent request = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? projection.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                    : projection.createScreenCaptureIntent();
            captureLauncher.launch(request);
        } catch (RuntimeException error) {
            audioPending = false;
            showSnackbar(R.string.audio_capture_error);
            refreshUi();
        }
    }

    /**
     * Starts audio only if a start is still pending, the user agreed, result data came back and
     * the client is still connected; otherwise it ends the wait. audioPending stays true after a
     * start until refreshUi sees the service active, failed or past the deadline.
     */
    private void onCaptureResult(ActivityResult result) {
        Intent data = result.getData();
        if (!audioPending || result.getResultCode() != RESULT_OK || data == null
                || !isConnected()) {
            audioPending = false;
            refreshUi();
            return;
        }
        // The consent result code and data go to AudioService inside the start intent.
        startService(ServiceIntent.audio(this, AudioService.ACTION_START, result.getResultCode(), data));
        updateLocalMute();
    }

    private void updateLocalMute() {
        BridgeService service = BridgeService.instance;
        // Mutes only while audio runs and control is paused or the phone has the pointer. The
        // intent is sent even when mute is false, so unmuting also reaches the service.
        boolean mute = AudioService.active && service != null
                && (service.isPaused() || service.pointerActive());
        startService(new Intent(this, AudioService.class)
                .setAction(AudioService.ACTION_SET_LOCAL_MUTE).putExtra(AudioService.EXTRA_MUTE, mute));
        refreshUi();
    }

    /**
     * The guide talks back through this listener, which sends settings screens to settingsLauncher
     * and consent screens to permissionLauncher, so their results reach onboarding and refreshUi.
     */
    private void startPermissionGuide() {
        PermissionGuide.start(this, new PermissionGuide.Listener() {
            @Override
            public void refreshUi() {
                MainActivity.this.refreshUi();
            }

            @Override
            public void submitPairing(String value) {
                MainActivity.this.submitPairing(value);
            }

            @Override
            public void copyText(String text) {
                copyToClipboard(text);
            }

            @Override
            public void showResource(int resource) {
                showSnackbar(resource);
            }

            @Override
            public void launchSettings(Intent intent) {
                settingsLauncher.launch(intent);
            }

            @Override
            public void launchConsent(Intent intent) {
                permissionLauncher.launch(intent);
            }
        });
    }

    public final void showSnackbar(int resource) {
        Snackbar snackbar = Snackbar.make(rootLayout, resource, Snackbar.LENGTH_LONG);
        // Keeps the message above the bottom navigation bar.
        if (navBar instanceof BottomNavigationView) {
            snackbar.setAnchorView(navBar);
        }
        snackbar.show();
    }

    /**
     * Every text helper builds on this one: it sets appearance, color, text and 4dp vertical
     * padding, then appends the view to the parent.
     */
    public final TextView addTextView(LinearLayout parent, String textValue, int appearance, int colorId) {
        TextView view = new TextView(this);
        view.setTextAppearance(appearance);
        view.setTextColor(getColor(colorId));
        view.setText(textValue);
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    public final LinearLayout newColumn() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final TextView addBody(LinearLayout parent, int text) {
        return addBodyText(parent, getString(text));
    }

    public final TextView addBodyText(LinearLayout parent, String textValue) {
        return addTextView(parent, textValue, R.style.TextAppearance_Material3_BodyLarge, R.color.on_surface_variant);
    }

    /**
     * Headlines replace the 4dp default padding with 8dp.
     */
    public final TextView addHeadline(LinearLayout parent, int text) {
        TextView view = addTextView(parent, getString(text),
                R.style.TextAppearance_Material3_HeadlineLarge, R.color.on_surface);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    public final void addSectionHeader(LinearLayout parent, int text) {
        TextView view = addTextView(parent, getString(text),
                R.style.TextAppearance_Material3_TitleLarge, R.color.on_surface);
        // The 28dp top padding separates each section from the one above it.
        view.setPadding(0, dp(28), 0, dp(8));
    }

    /**
     * Starts with no text; callers fill it later through refreshUi, next to a 24dp icon tinted
     * with the primary color.
     */
    public final TextView addIconTitle(LinearLayout parent, String iconName) {
        TextView view = addTextView(parent, "",
                R.style.TextAppearance_Material3_TitleMedium, R.color.on_surface);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                iconDrawable(iconName, getColor(R.color.primary), dp(24)), null, null, null);
        view.setCompoundDrawablePadding(dp(12));
        view.setPadding(0, dp(12), 0, dp(4));
        return view;
    }

    /**
     * The header button is created with no listener and given one after the body exists, so its
     * click can toggle that body between shown and gone.
     */
    public final void addHelpSection(LinearLayout parent, int title, int body, boolean expanded) {
        MaterialButton header = addButton(parent, title, "help", false, null);
        TextView content = addBody(parent, body);
        content.setVisibility(expanded ? android.view.View.VISIBLE : android.view.View.GONE);
        header.setOnClickListener(view -> content.setVisibility(content.getVisibility() == android.view.View.VISIBLE
                ? android.view.View.GONE : android.view.View.VISIBLE));
    }

    /**
     * Primary buttons use the filled style with action colors and outlined ones the outlined
     * style; text may wrap to three lines, each button fills the width with a minimum height of
     * 56dp, and an 8dp gap is left above it.
     */
    public final MaterialButton addButton(LinearLayout parent, int text, String iconName,
            boolean primary, android.view.View.OnClickListener listener) {
        MaterialButton button = new MaterialButton(this, null,
                primary ? R.attr.materialButtonStyle
                        : R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setMaxLines(3);
        button.setEllipsize(null);
        button.setMinHeight(dp(56));
        button.setIcon(iconDrawable(iconName, getColor(R.color.primary), dp(20)));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setOnClickListener(listener);
        button.setCornerRadius(dp(12));
        if (primary) {
            button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                    getColor(R.color.pb_action)));
            button.setTextColor(getColor(R.color.pb_on_action));
            button.setIconTint(android.content.res.ColorStateList.valueOf(
                    getColor(R.color.pb_on_action)));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        parent.addView(button, params);
        return button;
    }

    /**
     * Maps an icon name to a drawable; unknown names fall back to the help icon, and display
     * reuses the settings icon.
     */
    public final android.graphics.drawable.Drawable iconDrawable(String name, int color, int sizePx) {
        int resource;
        switch (name) {
            case "qr":
                resource = R.drawable.pb_ic_qr;
                break;
            case "check":
                resource = R.drawable.pb_ic_check;
                break;
            case "copy":
                resource = R.drawable.pb_ic_copy;
                break;
            case "keyboard":
                resource = R.drawable.pb_ic_keyboard;
                break;
            case "wifi":
                resource = R.drawable.pb_ic_wifi;
                break;
            case "close":
                resource = R.drawable.pb_ic_close;
                break;
            case "pause":
                resource = R.drawable.pb_ic_pause;
                break;
            case "settings":
                resource = R.drawable.pb_ic_settings;
                break;
            case "back":
                resource = R.drawable.pb_ic_back;
                break;
            case "bridge":
                resource = R.drawable.pb_ic_devices;
                break;
            case "mouse":
                resource = R.drawable.pb_ic_mouse;
                break;
            case "audio":
                resource = R.drawable.pb_ic_audio;
                break;
            case "display":
                resource = R.drawable.pb_ic_settings;
                break;
            default:
                resource = R.drawable.pb_ic_help;
        }
        // mutate keeps the tint from changing other users of the same drawable resource; the
        // bounds are set to a square of sizePx.
        android.graphics.drawable.Drawable drawable = AppCompatResources.getDrawable(
                this, resource).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, sizePx, sizePx);
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 24dp becomes 66 pixels.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Puts the value on the clipboard as plain text and confirms the copy with a snackbar.
     */
    public final void copyToClipboard(String value) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("PhoneBridger", value));
        showSnackbar(R.string.copied);
    }

}
