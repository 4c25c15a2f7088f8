package pro.gravit.launcher.gui.pc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;

/** Test support: runs code on the FX thread, waits for a condition, collects the texts of a node tree. */
final class PcFx {
    private PcFx() {
    }

    static <T> T call(Callable<T> code) throws Exception {
        try {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    static void await(BooleanSupplier onFx, String what) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!call(onFx::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Texts of the visible labels and buttons under root. */
    static List<String> texts(Node root) {
        List<String> out = new ArrayList<>();
        if (!root.isVisible()) return out;
        if (root instanceof Labeled labeled && labeled.getText() != null) out.add(labeled.getText());
        if (root instanceof ScrollPane scroll && scroll.getContent() != null) out.addAll(texts(scroll.getContent()));
        if (root instanceof Parent parent) for (Node child : parent.getChildrenUnmodifiable()) out.addAll(texts(child));
        return out;
    }
}
