/*
 * Drives the pairing screen through one LiveData State, always set on the main thread. submit,
 * approve and forget do their slow work on a single background thread, then post the result back
 * to the main looper. There the result is dropped if generation has moved on since the request
 * began. While a phase is busy, submit, approve and reject are ignored. forget is refused only
 * while another forget is running.
 */
package lt.dortevia.android;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PairingViewModel extends AndroidViewModel {
    public enum Phase { IDLE, SENDING, SENT, SAVING, SAVED, FORGETTING, FORGOTTEN, FAILED }
    /**
     * message is a string resource (0 for the initial idle state). sequence grows with each show,
     * so two states with equal phase and message still differ.
     */
    public static final class State {
        final Phase phase;
        final @StringRes int message;
        final long sequence;

        public State(Phase phase, @StringRes int message, long sequence) {
            this.phase = phase;
            this.message = message;
            this.sequence = sequence;
        }

        public boolean busy() {
            return phase == Phase.SENDING || phase == Phase.SAVING || phase == Phase.FORGETTING;
        }
    }

    final MutableLiveData<State> state = new MutableLiveData<>(new State(Phase.IDLE, 0, 0));
    /**
     * A single thread runs tasks one at a time in submission order, so a forget queued after an
     * approve saves only after it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    // Incremented per request so that results of superseded requests are dropped.
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Touched only by show on the main thread, so a plain long suffices.
     */
    private long sequence;

    public PairingViewModel(@NonNull Application app) {
        super(app);
    }

    public void submit(PairingLink link, String fingerprint) {
        if (state.getValue().busy()) return;
        int run = generation.incrementAndGet();
        show(Phase.SENDING, R.string.pair_wait);
        worker.execute(() -> {
            int message;
            try {
                link.submit(getApplication(), fingerprint);
                message = R.string.pair_sent;
            } catch (PairingLink.Rejected e) {
                message = R.string.pair_expired;
            } catch (Exception e) {
                message = R.string.pair_failed;
            }
            int result = message;
            main.post(() -> {
                if (run != generation.get()) return;
                BridgeService service = BridgeService.instance;
                // A pending or connected PC overrides the outcome. For example, a Rejected result
                // while the service has a pending request still shows SENT with pair_sent.
                boolean connected = service != null && (service.hasPending() || service.isConnected());
                show(result == R.string.pair_sent || connected ? Phase.SENT : Phase.FAILED, connected ? R.string.pair_sent : result);
            });
        });
    }

    public void approve() {
        BridgeService service = BridgeService.instance;
        if (service == null || !service.hasPending() || state.getValue().busy()) return;
        int run = generation.incrementAndGet();
        // The pending PC is approved at once on the main thread, and only the save runs on the
        // worker.
        service.approvePending();
        show(Phase.SAVING, R.string.pair_saving);
        worker.execute(() -> {
            // Skips the save if a later call, such as forget, bumped generation before this task
            // started.
            if (run != generation.get()) return;
            boolean saved = PairingStore.persistApproval(getApplication());
            main.post(() -> {
                if (run != generation.get()) return;
                BridgeService current = BridgeService.instance;
                // When the save fails, the running service is also told to forget.
                if (!saved && current != null) current.forget();
                show(saved ? Phase.SAVED : Phase.FAILED, saved ? R.string.pair_saved : R.string.pair_save_failed);
            });
        });
    }

    /**
     * The form of approve for a refusal: the pending PC is told no and disconnected.
     */
    public void reject() {
        BridgeService service = BridgeService.instance;
        if (service == null || !service.hasPending() || state.getValue().busy()) return;
        // Drops any in-flight submit or approve result. The displayed state itself is left
        // unchanged.
        generation.incrementAndGet();
        service.disconnect();
    }

    public void forget() {
        if (state.getValue().phase == Phase.FORGETTING) return;
        // Bumping generation here makes pending submit and approve results, and any approve save
        // not yet started, give way to the forget.
        int run = generation.incrementAndGet();
        BridgeService service = BridgeService.instance;
        if (service != null) service.forget();
        getApplication().stopService(new Intent(getApplication(), AudioService.class));
        show(Phase.FORGETTING, R.string.pair_forgetting);
        worker.execute(() -> {
            // Runs after any worker task already queued.
            boolean done = PairingStore.forget(getApplication());
            main.post(() -> {
                if (run != generation.get()) return;
                show(done ? Phase.FORGOTTEN : Phase.FAILED, done ? R.string.forgotten : R.string.forget_failed);
            });
        });
    }

    private void show(Phase phase, @StringRes int message) {
        // Uses setValue, which LiveData only allows on the main thread. That is why worker results
        // reach show through main.post.
        state.setValue(new State(phase, message, ++sequence));
    }

    @Override public void onCleared() {
        worker.shutdown();
    }
}
