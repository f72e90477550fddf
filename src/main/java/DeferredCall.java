import java.util.TimerTask;

/**
 * Runs on the scheduling Timer's thread and forwards the stored index to the owner.
 */
final class DeferredCall extends TimerTask {
    private final BookCanvas owner;
    private int index;

    DeferredCall(BookCanvas owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public final void run() {
        this.owner.handleKeyAction(this.index);
    }
}
