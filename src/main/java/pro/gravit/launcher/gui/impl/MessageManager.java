package pro.gravit.launcher.gui.impl;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.stage.PrimaryStage;

/** Shows notifications over the main window; a click removes one. */
public class MessageManager {
    protected final JavaFXApplication application;

    public MessageManager(JavaFXApplication application) {
        this.application = application;
    }

    public void createNotification(String title, String text) {
        createNotification(title, text, false);
    }

    /** May be called from any thread; without a main window the message is only logged. */
    public void createNotification(String title, String text, boolean error) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> createNotification(title, text, error));
            return;
        }
        PrimaryStage stage = application.getMainStage();
        if (stage == null) {
            JavaFXApplication.logger.info("{}: {}", title, text);
            return;
        }
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("notification-title");
        Label textLabel = new Label(text);
        textLabel.setWrapText(true);
        textLabel.getStyleClass().add("notification-text");
        VBox notification = new VBox(4, titleLabel, textLabel);
        notification.getStyleClass().add("notification");
        if (error) {
            notification.getStyleClass().add("notification-error");
        }
        notification.setOnMouseClicked(event -> stage.pullNotification(notification));
        stage.pushNotification(notification);
    }
}
