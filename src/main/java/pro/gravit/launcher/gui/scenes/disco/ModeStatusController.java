/*
 * Shows an online or offline indicator in a footer and swaps the application's message manager for
 * one that filters notifications and makes them expire. The FXML initialize installs ModeMessages,
 * then runs a 500 ms Timeline that polls the request service while the footer is attached to a
 * scene and stops when it is detached. Connection state comes from the service's type and closed
 * flag and, for a ClientJSONPoint, from whether its WebSocket input and output are still open.
 * ModeMessages drops the offline notification. For error notifications on the main stage, it
 * snapshots the notification box before delegating, so a timed fade-out is attached only to newly
 * added nodes.
 */
package pro.gravit.launcher.gui.scenes.disco;

import java.lang.reflect.Field;
import java.net.http.WebSocket;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestService;
import pro.gravit.launcher.base.request.websockets.ClientJSONPoint;
import pro.gravit.launcher.base.request.websockets.OfflineRequestService;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.impl.AbstractStage;
import pro.gravit.launcher.gui.impl.MessageManager;
import pro.gravit.launcher.gui.stage.PrimaryStage;

public final class ModeStatusController {
    private static final Field WEB_SOCKET;

    @FXML private Pane modeFooter;
    @FXML private Label modeLabel;
    @FXML private SVGPath modeIcon;

    /**
     * Created in initialize and driven only by the scene listener below.
     */
    private Timeline refresh;

    // The connection's socket is private, so it is read reflectively to detect a dropped link
    static {
        try {
            WEB_SOCKET = ClientJSONPoint.class.getDeclaredField("webSocket");
            WEB_SOCKET.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @FXML
    private void initialize() {
        JavaFXApplication application = JavaFXApplication.getInstance();
        // Without an application instance nothing is wired, so the labels keep their FXML values.
        if (application == null) return;
        // The instanceof check prevents a repeat initialization from replacing an already
        // installed ModeMessages, and a null manager is left null.
        if (application.messageManager != null && !(application.messageManager instanceof ModeMessages)) {
            application.messageManager = new ModeMessages(application);
        }
        refresh = new Timeline(new KeyFrame(Duration.millis(500), event -> update(application)));
        refresh.setCycleCount(Timeline.INDEFINITE);
        modeFooter.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) refresh.stop();
            else {
                update(application);
                refresh.play();
            }
        });
        // Sets the label at once, because the timeline is started only from the listener when a
        // scene is attached.
        update(application);
    }

    private void update(JavaFXApplication application) {
        RequestService service = Request.getRequestService();
        // A missing, offline-only or closed service counts as offline without inspecting the
        // socket.
        boolean offline = service == null || service instanceof OfflineRequestService || service.isClosed();
        if (!offline && service instanceof ClientJSONPoint) {
            try {
                WebSocket socket = (WebSocket) WEB_SOCKET.get(service);
                // A null socket, or either direction closed, counts as offline.
                offline = socket == null || socket.isInputClosed() || socket.isOutputClosed();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read launcher connection status", e);
            }
        }
        setOffline(offline);
    }

    /**
     * Switches both the label text and the icon path, so both always reflect the same state.
     */
    public void setOffline(boolean offline) {
        modeLabel.setText(offline ? "Оффлайн режим" : "Онлайн режим");
        modeIcon.setContent(offline ? "M 1 8 A 7 7 0 1 1 15 8 A 7 7 0 1 1 1 8 M 5 5 L 11 11 M 11 5 L 5 11"
                : "M 1 8 A 7 7 0 1 1 15 8 A 7 7 0 1 1 1 8 M 4 8 L 7 11 L 12 5");
    }

    public static final class ModeMessages extends MessageManager {
        private static final Field NOTIFICATIONS;
        private final Duration lifetime;

        static {
            try {
                NOTIFICATIONS = AbstractStage.class.getDeclaredField("notificationsVBox");
                NOTIFICATIONS.setAccessible(true);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        /**
         * Notifications created through this constructor fade out after six seconds.
         */
        public ModeMessages(JavaFXApplication application) {
            this(application, Duration.seconds(6));
        }

        public ModeMessages(JavaFXApplication application, Duration lifetime) {
            super(application);
            this.lifetime = lifetime;
        }

        @Override
        public void createNotification(String title, String text) {
            // Notifications titled with the translated offline header are silently dropped in both
            // overloads.
            if (isOffline(title)) return;
            super.createNotification(title, text);
        }

        @Override
        public void createNotification(String title, String text, boolean error) {
            if (isOffline(title)) return;
            // Only the literal title "Error" is relabelled, while the offline check still uses the
            // original title.
            String displayedTitle = "Error".equals(title) ? "Ошибка" : title;
            PrimaryStage mainStage = application.getMainStage();
            // Non-error notifications, or any created while there is no main stage, pass through
            // with no expiry attached.
            if (!error || mainStage == null) {
                super.createNotification(displayedTitle, text, error);
                return;
            }
            // Re-posts the call onto the FX thread with the original title, so the offline check
            // and relabelling run again there, next to the children snapshot.
            if (!Platform.isFxApplicationThread()) {
                Platform.runLater(() -> createNotification(title, text, true));
                return;
            }
            // Nodes added by super are those absent from this copy, so older notifications do not
            // get a second timer.
            List<Node> before = List.copyOf(notifications(mainStage));
            super.createNotification(displayedTitle, text, true);
            for (Node notification : notifications(mainStage)) {
                if (!before.contains(notification)) expire(notification);
            }
        }

        private boolean isOffline(String title) {
            return application.getTranslation("runtime.offline.notification.header").equals(title);
        }

        /**
         * Returns the live children of the stage's notification box, or an empty list when the box
         * is null.
         */
        @SuppressWarnings("unchecked")
        private static List<Node> notifications(AbstractStage stage) {
            try {
                VBox notifications = (VBox) NOTIFICATIONS.get(stage);
                return notifications == null ? List.of() : notifications.getChildren();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read launcher notifications", e);
            }
        }

        /**
         * After the lifetime, fades the node to zero over 250 ms and then removes it. Hovering
         * stops both steps and restores full opacity, and leaving restarts the full delay.
         */
        private void expire(Node notification) {
            PauseTransition delay = new PauseTransition(lifetime);
            FadeTransition fade = new FadeTransition(Duration.millis(250), notification);
            fade.setToValue(0);
            fade.setOnFinished(event -> {
                // Removal happens only when the parent is a Pane, so a node that is already
                // detached is left alone.
                if (notification.getParent() instanceof Pane parent) parent.getChildren().remove(notification);
            });
            delay.setOnFinished(event -> fade.playFromStart());
            notification.hoverProperty().addListener((obs, wasHovered, hovered) -> {
                if (hovered) {
                    delay.stop();
                    fade.stop();
                    notification.setOpacity(1);
                } else delay.playFromStart();
            });
            delay.play();
        }
    }
}
