package pro.gravit.launcher.gui.scenes;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import pro.gravit.launcher.FxTasks;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.impl.AbstractStage;
import pro.gravit.launcher.gui.pc.PcI18n;
import pro.gravit.launcher.gui.stage.PrimaryStage;

/**
 * A view of the launcher window: its FXML is loaded on the first show, then {@link #doInit()} looks
 * up and wires the nodes. {@link #reset()} brings the view back to its starting state.
 */
public abstract class AbstractScene {
    protected final JavaFXApplication application;
    protected final String fxmlPath;
    /** Runs callbacks on the FX thread; failures go to {@link #errorHandle(Throwable)}. */
    protected final FxTasks contextHelper;
    /** The root of the loaded FXML. */
    protected Pane layout;
    /** The view's {@code #header} bar, or null when it has none. */
    protected Pane header;
    /** The window showing this scene; set when the scene is shown. */
    public AbstractStage currentStage;
    /** When true the stage calls {@link #reset()} each time the scene is shown. */
    public boolean isResetOnShow = false;
    private boolean isInit;

    protected AbstractScene(String fxmlPath, JavaFXApplication application) {
        this.fxmlPath = fxmlPath;
        this.application = application;
        this.contextHelper = new FxTasks(this::errorHandle);
    }

    public final boolean isInit() {
        return isInit;
    }

    /** Loads the FXML and runs {@link #doInit()}; called by the stage on the first show. */
    public void init() throws Exception {
        layout = loadLayout();
        Node headerNode = layout.lookup("#header");
        header = headerNode instanceof Pane pane ? pane : null;
        isInit = true;
        doInit();
    }

    protected Pane loadLayout() throws IOException {
        URL url = JavaFXApplication.getResourceURL(fxmlPath);
        if (url == null) {
            throw new IOException("View " + fxmlPath + " not found");
        }
        FXMLLoader loader = new FXMLLoader(url);
        loader.setResources(PcI18n.bundle());
        return loader.load();
    }

    protected abstract void doInit();

    public abstract void reset();

    public abstract String getName();

    public Pane getLayout() {
        return layout;
    }

    /** Called by the stage after the scene became visible. */
    public void onShow() {
    }

    /** Called by the stage when another scene replaces this one. */
    public void onHide() {
    }

    /** Logs the error and shows it as an error notification. */
    public void errorHandle(Throwable e) {
        application.errorHandle(e);
    }

    /** Shows the scene in this scene's window (the main window if this one is not shown yet). */
    public void switchScene(AbstractScene scene) throws Exception {
        AbstractStage stage = currentStage;
        if (stage == null) {
            PrimaryStage main = application.getMainStage();
            stage = main;
        }
        stage.setScene(scene);
    }

    /** Gives helper views (such as the user block) access to the scene that owns them. */
    public class SceneAccessor {
        public JavaFXApplication getApplication() {
            return application;
        }
    }
}
