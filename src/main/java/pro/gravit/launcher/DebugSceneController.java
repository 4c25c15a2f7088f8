package pro.gravit.launcher;

import javafx.scene.layout.Pane;
import javafx.stage.WindowEvent;

import pro.gravit.launcher.gui.JavaFXApplication;

/**
 * Ties the debug view to its window: when the launcher window closes, the scene's current session
 * is closed (read from the scene's field each time, as the session is replaced on restart).
 */
public class DebugSceneController {
    public DebugSceneController(DebugScene scene, Pane root, JavaFXApplication application) {
        application.getMainStage().getStage().addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
            DebugSession session = scene.session;
            if (session != null) {
                session.close();
            }
        });
    }
}
