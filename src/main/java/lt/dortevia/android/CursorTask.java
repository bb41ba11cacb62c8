package lt.dortevia.android;

// Cursor overlay callbacks: kind 0 replaces a failed surface cursor with the
// view cursor, other kinds schedule a frame.
public final class CursorTask implements Runnable {
    public final int kind;
    public final CursorOverlay overlay;

    public CursorTask(CursorOverlay overlay, int kind) {
        this.kind = kind;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Acts only while shown and only if the current surface cursor recorded an error;
                // a report after hide or replacement does nothing.
                if (!overlay.visible || overlay.surfaceCursor == null
                        || overlay.surfaceCursor.error == null) break;
                overlay.surfaceCursor.stop();
                overlay.surfaceCursor = null;
                // show() builds the view cursor window and reapplies the last requested position.
                overlay.show();
                break;
            }
            default: overlay.scheduleFrame(); break;
        }
    }
}
