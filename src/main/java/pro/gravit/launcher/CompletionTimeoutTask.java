/*
 * Timer task that fails its future with a TimeoutException when it fires; a future that already
 * completed is left unchanged by completeExceptionally.
 */
package pro.gravit.launcher;

import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

class CompletionTimeoutTask extends TimerTask {
    final CompletableFuture future;

    CompletionTimeoutTask(CompletableFuture future) {
        this.future = future;
    }

    @Override
    public void run() {
        future.completeExceptionally(new TimeoutException());
    }
}
