package pro.gravit.launcher;

import java.util.concurrent.CompletableFuture;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.util.Duration;

/// Helpers for running callbacks on the JavaFX application thread.
public class FxTasks {
    /**
     * May be null; errors are then dropped silently.
     */
    private final PolitcUBeSdEV9 handler;

    FxTasks(PolitcUBeSdEV9 handler) {
        this.handler = handler;
    }

    /**
     * On the FX thread the callback runs at once and the future is already complete on return.
     * Otherwise it is queued with runLater.
     */
    public static <T> CompletableFuture<T> callAsync(polITCuBEsdeVM<T> callback) {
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

    /**
     * The KeyFrame handler already runs on the FX thread; runLater defers the callback once more,
     * after the delay.
     */
    public static <T> CompletableFuture<T> callDelayed(Duration duration, polITCuBEsdeVM<T> callback) {
        CompletableFuture<T> future = new CompletableFuture<>();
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
     * Returns null on failure, which cannot be told apart from a null result.
     */
    public <T> T callSafely(polITCuBEsdeVM<T> callback) {
        try {
            return callback.call();
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    public void runSafely(POliTCUBesDEVc callback) {
        try {
            callback.call();
        } catch (Throwable e) {
            logError(e);
        }
    }

    public static CompletableFuture<Void> runAsync(POliTCUBesDEVc callback) {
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
     * The returned future never completes exceptionally. A failure is logged and becomes null.
     */
    public final <T> CompletableFuture<T> callAsyncLogged(polITCuBEsdeVM<T> callback) {
        return callAsync(callback).exceptionally((e) -> {
            logError(e);
            return null;
        });
    }

    public final <T> CompletableFuture<T> callDelayedLogged(Duration duration, polITCuBEsdeVM<T> callback) {
        return callDelayed(duration, callback).exceptionally((e) -> {
            logError(e);
            return null;
        });
    }

    public final CompletableFuture<Void> runAsyncLogged(POliTCUBesDEVc callback) {
        return runAsync(callback).exceptionally((e) -> {
            logError(e);
            return null;
        });
    }

    final void logError(Throwable e) {
        if(handler != null) handler.PolITcUbeSdevW(e);
    }
}
