package pro.gravit.launcher.gui.impl;

import javafx.application.Platform;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.pc.PcToast;
import pro.gravit.launcher.gui.stage.PrimaryStage;

/** Shows notifications over the main window as toast cards; each closes by itself or by its button. */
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
        // A toast card: its kind (error, success, info) comes from the title and text.
        PcToast.show(title, text, stage::pushNotification, stage::pullNotification);
    }
}
