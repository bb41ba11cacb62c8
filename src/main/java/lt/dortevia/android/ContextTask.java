/*
 * Runs one deferred job on whichever thread's handler it is posted to. The kind chooses how both
 * captured objects are cast: the context becomes a BridgeService for kinds 1 and 2 and a
 * MainActivity for other kinds above 0. Kinds 1 and 2 first compare sockets by identity with the
 * service's current ones, so a task queued for a connection that has since been replaced does
 * nothing. Kind 2 always hands off to the cursor thread afterwards.
 */
package lt.dortevia.android;

import android.content.Context;

import java.lang.ref.WeakReference;

import javax.net.ssl.SSLSocket;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

// Handler tasks that capture a Context and one more object, selected by kind:
// 0 — permission guide callback, 1 — socket pointer reset, 2 — message
// handling, other kinds — cursor test result dialog.
public final class ContextTask implements Runnable {
    public final int kind;
    public final Context context;
    public final Object target;

    public ContextTask(Context context, Object target, int kind) {
        this.kind = kind;
        this.context = context;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PermissionGuide.persistConsent(context, (WeakReference) target);
                return;
            }
            case 1: {
                final BridgeService service = (BridgeService) context;
                final SSLSocket socket = (SSLSocket) target;
                // Identity check: the pointer is cleared only if this socket is still the active
                // one, so a stale task cannot deactivate a newer connection's pointer.
                if (service.activeSocket == socket) {
                    service.setPointerActive(null, false);
                }
                return;
            }
            case 2: {
                final BridgeService service = (BridgeService) context;
                final PendingMessage pending = (PendingMessage) target;
                try {
                    // The message is dropped if the client socket changed after it was received,
                    // or if the client is not yet ready.
                    if (service.clientSocket == pending.socket && service.clientReady) {
                        service.handleMessage(pending.json);
                    }
                } finally {
                    // This runs whether handleMessage returned normally or threw, so the cursor
                    // thread gets its follow-up task in both cases.
                    if (service.cursorThread.isAlive()) {
                        service.cursorHandler.post(
                                new BridgeServiceTask(service, 4));
                    }
                }
                return;
            }
            default: {
                final MainActivity activity = (MainActivity) context;
                final BridgeService test = (BridgeService) target;
                // An activity that is finishing or destroyed has no usable window, so the result
                // dialog is skipped rather than attached to it.
                if (activity.isDestroyed() || activity.isFinishing()) break;
                // Report the finished cursor test, with an option to copy diagnostics.
                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle(R.string.cursor_test_done);
                builder.setMessage(R.string.cursor_test_result);
                builder.setPositiveButton(R.string.close, null);
                final SettingsDialogClickListener copyListener =
                        new SettingsDialogClickListener(activity, test, 1);
                builder.setNegativeButton(R.string.diagnostics_copy, copyListener);
                builder.show();
                return;
            }
        }
    }
}
