package pro.gravit.launcher.gui.impl;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import pro.gravit.launcher.gui.pc.PcTheme;
import pro.gravit.launcher.gui.scenes.AbstractScene;

/**
 * A window that shows one scene at a time, keeps the scenes it showed for {@link #back()} and lays
 * notifications over the scene.
 */
public abstract class AbstractStage {
    protected final Stage stage;
    private final StackPane root = new StackPane();
    /** Notifications shown over the scene, newest last. */
    private final VBox notificationsVBox = new VBox(8);
    private final Deque<AbstractScene> history = new ArrayDeque<>();
    private AbstractScene scene;

    protected AbstractStage(Stage stage) {
        this.stage = stage;
        notificationsVBox.setAlignment(Pos.BOTTOM_RIGHT);
        notificationsVBox.setPickOnBounds(false);
        notificationsVBox.setMaxSize(360, Double.MAX_VALUE);
        notificationsVBox.getStyleClass().add("notifications");
        StackPane.setAlignment(notificationsVBox, Pos.BOTTOM_RIGHT);
        root.getChildren().add(notificationsVBox);
        stage.setScene(new Scene(root));
        PcTheme.decorate(stage.getScene());
    }

    public Stage getStage() {
        return stage;
    }

    public AbstractScene getScene() {
        return scene;
    }

    /** Shows the scene, initializing it on first use; the shown one is remembered for back(). */
    public void setScene(AbstractScene newScene) throws Exception {
        setScene(newScene, true);
    }

    /** As {@link #setScene(AbstractScene)}; {@code remember} false keeps the replaced scene out of back(). */
    public void setScene(AbstractScene newScene, boolean remember) throws Exception {
        if (newScene == null) {
            throw new NullPointerException("Scene is not set");
        }
        if (!newScene.isInit()) {
            newScene.init();
        }
        AbstractScene old = scene;
        if (old != null && old != newScene) {
            old.onHide();
            if (remember) {
                history.push(old);
            }
        }
        newScene.currentStage = this;
        scene = newScene;
        Pane layout = newScene.getLayout();
        root.getChildren().setAll(layout, notificationsVBox);
        if (newScene.isResetOnShow) {
            newScene.reset();
        }
        newScene.onShow();
    }

    /** Goes back to the scene shown before the current one; null when there is none. */
    public AbstractScene back() throws Exception {
        AbstractScene previous = history.poll();
        if (previous != null) {
            setScene(previous, false);
        }
        return previous;
    }

    public void clearHistory() {
        history.clear();
    }

    /** Adds a notification node over the scene. */
    public void pushNotification(Node notification) {
        notificationsVBox.getChildren().add(notification);
    }

    public void pullNotification(Node notification) {
        notificationsVBox.getChildren().remove(notification);
    }

    public void show() {
        stage.show();
    }
}
