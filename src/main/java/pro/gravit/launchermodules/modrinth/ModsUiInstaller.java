/*
 * Adds a mods button to each showing JavaFX window whose scene has a #controls pane or already has
 * a #modsButton, and makes that button open a ModsBrowserWindow. start schedules tick on the FX
 * thread, and tick scans the windows and then reschedules itself. Marker properties on the pane
 * and the button keep repeated scans from adding or wiring anything twice.
 */
package pro.gravit.launchermodules.modrinth;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public final class ModsUiInstaller {
    private static final String MARK = "gravit-modrinth-wired";
    private final ModrinthClient client;
    /**
     * Set on the first start call, so later calls that see it return early.
     */
    private volatile boolean started;

    public ModsUiInstaller(ModrinthClient client) {
        this.client = client;
    }

    public void start() {
        if (started) return;
        started = true;
        Platform.runLater(this::tick);
    }

    // Re-scans all open windows every 750 ms so newly shown scenes get the button too.
    private void tick() {
        // Runtime exceptions from one scan are swallowed so the polling loop keeps rescheduling.
        try { attachAllWindows(); } catch (RuntimeException _ignored) {}
        Platform.runLater(() -> {
            var t = new PauseTransition(Duration.millis(750));
            t.setOnFinished(event -> tick());
            t.play();
        });
    }

    private void attachAllWindows() {
        for (var w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() != null) {
                attach(w.getScene().getRoot(), w);
            }
        }
    }

    private void attach(Parent root, Window owner) {
        // A button already present in the scene is reused rather than adding another.
        if (root.lookup("#modsButton") instanceof Button existing) {
            wire(existing, owner);
            return;
        }
        if (!(root.lookup("#controls") instanceof Pane controls)) return;
        // The pane marker stops later scans from inserting a second button.
        if (controls.getProperties().get(MARK) != null) return;
        var button = new Button("Моды");
        button.setId("modsButton");
        button.getStyleClass().add("icon-button");
        button.setPrefHeight(32);
        button.setMinHeight(32);
        // Index 0 places the button first among the existing controls.
        controls.getChildren().add(0, button);
        controls.getProperties().put(MARK, Boolean.TRUE);
        wire(button, owner);
    }

    private void wire(Button button, Window owner) {
        // This check makes wiring idempotent, so the action handler is not reset on every scan.
        if (Boolean.TRUE.equals(button.getProperties().get(MARK))) return;
        button.setVisible(true);
        button.setManaged(true);
        if (button.getTooltip() == null) button.setTooltip(new Tooltip("Поиск модов, шейдеров и ресурспаков на Modrinth"));
        // Owners that are not a Stage pass null to show.
        button.setOnAction(ev -> new ModsBrowserWindow(client).show(owner instanceof Stage stage ? stage : null));
        button.getProperties().put(MARK, Boolean.TRUE);
    }
}
