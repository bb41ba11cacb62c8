package lt.dortevia.android;

/**
 * BridgeService tasks: kind 4 writes the queued replies (on the cursor thread, after each handled
 * message); other kinds end the cursor test (on the main thread).
 */
public final class BridgeServiceTask implements Runnable {
    public final BridgeService service;
    public final int kind;

    public BridgeServiceTask(BridgeService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 4) service.flushOutbox();
        else service.finishCursorTest();
    }
}
