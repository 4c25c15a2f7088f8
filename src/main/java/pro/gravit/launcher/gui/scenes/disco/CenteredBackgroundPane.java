package pro.gravit.launcher.gui.scenes.disco;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

/** A pane whose ImageView children are background art: scaled to cover the pane and centred. */
public class CenteredBackgroundPane extends Pane {
    @Override
    protected void layoutChildren() {
        fitBackground();
        super.layoutChildren();
    }

    /** Covers the pane with each background image keeping its aspect; the overflow is cut evenly. */
    protected void fitBackground() {
        double width = getWidth();
        double height = getHeight();
        for (Node node : getChildren()) {
            if (!(node instanceof ImageView view) || view.getImage() == null) continue;
            Image image = view.getImage();
            if (image.getWidth() <= 0 || image.getHeight() <= 0) continue;
            double scale = Math.max(width / image.getWidth(), height / image.getHeight());
            double w = image.getWidth() * scale;
            double h = image.getHeight() * scale;
            view.setPreserveRatio(false);
            view.setFitWidth(w);
            view.setFitHeight(h);
            view.relocate((width - w) / 2, (height - h) / 2);
        }
    }
}
