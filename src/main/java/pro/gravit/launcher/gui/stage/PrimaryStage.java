/*
 * Sets up the main window: its title, a starting size of 930×560 that is also the minimum, an icon
 * when favicon.png is found, and the global stylesheet on the stage's scene.
 */
package pro.gravit.launcher.gui.stage;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.impl.AbstractStage;

/** The launcher's main window. */
public class PrimaryStage extends AbstractStage {
    public PrimaryStage(JavaFXApplication application, Stage stage, String title) {
        super(stage);
        stage.setTitle(title);
        stage.setMinWidth(930);
        stage.setMinHeight(560);
        stage.setWidth(930);
        stage.setHeight(560);
        var favicon = JavaFXApplication.getResourceURL("favicon.png");
        // Without favicon.png the window keeps its default icon.
        if (favicon != null) {
            stage.getIcons().add(new Image(favicon.toString()));
        }
        stage.getScene().getStylesheets().add(JavaFXApplication.getResourceURL("styles/global.css").toExternalForm());
    }
}
