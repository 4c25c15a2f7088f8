/*
 * Runs callbacks on the JavaFX application thread and exposes the outcome as CompletableFutures.
 * The static methods run the callback at once when already on that thread and otherwise queue it
 * with Platform.runLater. callDelayed first waits on a one-keyframe Timeline. The instance
 * variants turn any Throwable into a call to the handler given at construction and a null result.
 */
package pro.gravit.launcher;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.util.Duration;

/// Helpers for running callbacks on the JavaFX application thread.
public class FxTasks {
    /** A callback that returns a value and may throw. */
    public interface Callback<T> {
        T call() throws Throwable;
    }

    /** A callback without a result that may throw. */
    public interface Action {
        void call() throws Throwable;
    }

    /**
     * This may be null, in which case logError drops errors silently.
     */
    private final Consumer<Throwable> handler;

    public FxTasks(Consumer<Throwable> handler) {
        this.handler = handler;
    }

    /**
     * On the FX thread the callback runs synchronously, and the future is already done on return.
     * Any Throwable, including an Error, completes the future exceptionally instead of
     * propagating.
     */
    public static <T> CompletableFuture<T> callAsync(Callback<T> callback) {
        CompletableFuture<T> future = new CompletableFuture<>();
        if (Platform.isFxApplicationThread()) {
            try {
                T result = callback.call();
                future.complete(result);
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        } else {
            Platform.runLater(() -> {
                try {
                    T result = callback.call();
                    future.complete(result);
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                }
            });
        }
        return future;
    }

    public static <T> CompletableFuture<T> callDelayed(Duration duration, Callback<T> callback) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // The key frame's action only queues the callback through runLater, so the future stays
        // incomplete until the frame fires after the given duration.
        Timeline timeline = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            Platform.runLater(() -> {
                try {
                    T result = callback.call();
                    future.complete(result);
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                }
            });
        }));
        timeline.play();
        return future;
    }

    /**
     * Null is returned both on failure and when the callback itself returns null, so callers
     * cannot tell the two apart.
     */
    public <T> T callSafely(Callback<T> callback) {
        try {
            return callback.call();
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    public void runSafely(Action callback) {
        try {
            callback.call();
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Follows the same thread choice as callAsync, and completes with null when the action
     * finishes.
     */
    public static CompletableFuture<Void> runAsync(Action callback) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (Platform.isFxApplicationThread()) {
            try {
                callback.call();
                future.complete(null);
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        } else {
            Platform.runLater(() -> {
                try {
                    callback.call();
                    future.complete(null);
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                }
            });
        }
        return future;
    }

    /**
     * After a failure the returned future completes normally with null once the handler has seen
     * the error, so dependents never observe the exception.
     */
    public final <T> CompletableFuture<T> callAsyncLogged(Callback<T> callback) {
        return callAsync(callback).exceptionally((e) -> {
            logError(e);
            return null;
        });
    }

    public final <T> CompletableFuture<T> callDelayedLogged(Duration duration, Callback<T> callback) {
        return callDelayed(duration, callback).exceptionally((e) -> {
            logError(e);
            return null;
        });
    }

    public final CompletableFuture<Void> runAsyncLogged(Action callback) {
        return runAsync(callback).exceptionally((e) -> {
            logError(e);
            return null;
        });
    }

    /**
     * Errors are ignored when no handler was supplied.
     */
    final void logError(Throwable e) {
        if(handler != null) handler.accept(e);
    }
}
