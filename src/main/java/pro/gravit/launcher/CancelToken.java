/*
 * One-way cancellation flag: cancel() sets it and nothing here resets it.
 */
package pro.gravit.launcher;

public class CancelToken {
    protected boolean cancelled = false;
    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
