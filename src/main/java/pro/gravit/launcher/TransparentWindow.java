/*
 * A JavaFX window with a transparent stage and scene fill, the favicon as its icon, and a 12-by-12
 * minimum size. Request start and end calls adjust busyCounter and pass the request value on, and
 * closing the window exits the whole JavaFX application.
 */
package pro.gravit.launcher;

import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransparentWindow extends StageWindow {
    private static final Logger LOG = LoggerFactory.getLogger(TransparentWindow.class);
    public TransparentWindow(AppResources resources, Stage stage, String title) {
        super(resources, stage);
        stage.setTitle(title);
        // The stage style can only be set before the stage is first shown, so it is set here in
        // the constructor.
        this.stage.initStyle(StageStyle.TRANSPARENT);
        this.stage.setResizable(true);
        scene.setFill(Color.TRANSPARENT);
        try {
            this.stage.getIcons().add(new Image(AppResources.resolve("favicon.png").toString()));
        } catch (IOException e) {
            LOG.error("", e);
        }
        setMinimumSize(12.0, 12.0);
    }

    public void onRequestStart(RequestInfo info) {
        busyCounter.incrementAndGet();
        submitRequest(RequestSource.current(), info.value());
    }

    public void onRequestEnd(RequestInfo info) {
        busyCounter.decrementAndGet();
        handleResponse(info.value());
    }

    @Override
    public void close() {
        // This ends the JavaFX application, not just this stage.
        Platform.exit();
    }
}
