/*
 * Mirrors each pairing state into MainActivity and refreshes its UI. It shows a snackbar only for
 * states whose sequence is newer than the last one shown, so a state delivered again when
 * observation restarts does not repeat its message.
 */
package lt.dortevia.android;

import androidx.lifecycle.Observer;

// Applies pairing state to MainActivity and shows each new message once.
public final class PairingStateObserver implements Observer {
    public final MainActivity activity;

    public PairingStateObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(final Object value) {
        final PairingViewModel.State state = (PairingViewModel.State) value;
        // Busy is stored before refreshUi so that the refreshed UI reflects it.
        activity.pairingBusy = state.busy();
        activity.refreshUi();
        // Messages from busy states wait; one is shown once a non-busy state with a newer sequence
        // arrives.
        if (state.sequence > this.activity.pairingMessageTime && !state.busy()) {
            // Zero means no message, and in that case the stored sequence stays unchanged.
            if (state.message != 0) {
                this.activity.pairingMessageTime = state.sequence;
                this.activity.showSnackbar(state.message);
            }
        }
    }
}
