import java.util.TimerTask;

/**
 * Runs on the scheduling Timer's thread and forwards the stored key code to the owner.
 */
final class DeferredCall extends TimerTask {
    private final BookCanvas owner;
    private int keyCode;

    DeferredCall(BookCanvas owner, int keyCode) {
        this.owner = owner;
        this.keyCode = keyCode;
    }

    public final void run() {
        this.owner.handleKeyAction(this.keyCode);
    }
}
