package pro.gravit.launcher;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.layout.Pane;

import pro.gravit.launcher.gui.JavaFXApplication;

/**
 * Ties the debug view to the launcher's life: when the launcher ends, the scene's current session
 * is closed (read from the scene's field then, as the session is replaced on restart). Hiding the
 * window (e.g. to the tray) leaves the client running; each scene is tied once, however often its
 * view is loaded again.
 */
public class DebugSceneController {
    private static final Set<DebugScene> TIED = ConcurrentHashMap.newKeySet();

    public DebugSceneController(DebugScene scene, Pane root, JavaFXApplication application) {
        if (!TIED.add(scene)) return;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            DebugSession session = scene.session;
            if (session != null) {
                session.close();
            }
        }, "DebugSceneController"));
    }
}
