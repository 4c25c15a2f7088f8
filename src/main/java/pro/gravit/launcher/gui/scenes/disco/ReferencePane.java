/*
 * Lays out children on a 930 by 560 reference design, scaled uniformly to fit the pane. The header
 * and footer bars, side panes and settings button are matched by id, and any other region fills
 * the band between the bars.
 */
package pro.gravit.launcher.gui.scenes.disco;

import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.transform.Scale;

public final class ReferencePane extends CenteredBackgroundPane {
    @Override
    protected void layoutChildren() {
        fitBackground();
        // The smaller ratio wins. For example, a 1395 by 560 pane gives min(1.5, 1.0) = 1.0 and a
        // 46 pixel rail.
        double scale = Math.min(getWidth() / 930D, getHeight() / 560D);
        double rail = 46 * scale;
        for (Node node : getChildren()) {
            if (!(node instanceof Region region)) continue;
            String id = node.getId();
            if ("header".equals(id) || "modeFooter".equals(id)) {
                region.getTransforms().setAll(new Scale(scale, scale, 0, 0));
                // Width is divided by scale because the Scale transform applies after layout, so the
                // scaled bar spans the full pane.
                region.resizeRelocate(0, "header".equals(id) ? 0 : getHeight() - rail, getWidth() / scale, 46);
            } else if ("loginLeftPane".equals(id) || "heroArea".equals(id)) {
                region.getTransforms().setAll(new Scale(scale, scale, 0, 0));
                // Position is in pane coordinates, so it uses the scaled rail, while size is in
                // design units because the Scale applies afterwards.
                region.resizeRelocate(rail, rail, "heroArea".equals(id) ? 330 : 300, (getHeight() - rail * 2) / scale);
            } else if ("profileSettings".equals(id)) {
                region.getTransforms().setAll(new Scale(scale, scale, 0, 0));
                // Anchored 48 by 37 scaled units in from the bottom-right corner, with a size of
                // 28 design units square.
                region.resizeRelocate(getWidth() - 48 * scale, getHeight() - 37 * scale, 28, 28);
            } else {
                // Other regions stay unscaled and fill the space between the two rails, while
                // children that are not Regions are skipped.
                region.resizeRelocate(0, rail, getWidth(), getHeight() - rail * 2);
            }
        }
    }
}
