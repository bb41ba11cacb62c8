package lt.dortevia.android;

import android.app.Service;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

// Runnables sharing one captured target and flag, selected by kind:
// 0 — permission guide callback, 1 — audio service activity window,
// other kinds — BridgeService pointer state.
public final class ServiceStateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public ServiceStateTask(Service service, boolean flag, int kind) {
        this.kind = kind;
        this.target = service;
        this.flag = flag;
    }

    /**
     * Permission-guide form: always kind 0, and the target is the weak reference handed to
     * afterConsentSaved.
     */
    public ServiceStateTask(boolean flag, WeakReference target) {
        this.kind = 0;
        this.flag = flag;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PermissionGuide.afterConsentSaved(flag, (WeakReference) target);
                return;
            case 1: {
                final AudioService audio = (AudioService) target;
                // Granting opens a 3500 ms window on the elapsedRealtime clock; revoking stores 0,
                // which is already in the past.
                audio.activeUntil = flag ? SystemClock.elapsedRealtime() + 3500 : 0;
                audio.updateLocalMute();
                return;
            }
            default: {
                final BridgeService service = (BridgeService) target;
                if (!flag) {
                    // Pointer went inactive: invalidate the running gesture
                    // and drop its pending stroke.
                    service.gestureGeneration++;
                    service.pendingStroke = null;
                    service.gestureDispatching = false;
                    service.buttonDown = false;
                }
                // When flag is true this call is the only effect: the pointer enters again at its
                // last place.
                service.setPointerActive(flag ? new JSONObject() : null, flag);
                return;
            }
        }
    }
}
