/*
 * Keeps the active launcher theme in one shared static field and applies it to JavaFX scenes.
 * themeFor picks a theme for a profile from its property or its name. apply records the new theme,
 * restyles the main scene, and fades out a snapshot of the old look on top. decorate reads the
 * shared field, so any scene decorated after apply picks up the same theme.
 */
package pro.gravit.launcher.gui.pc;

import javafx.animation.FadeTransition;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.core.api.features.ProfileFeatureAPI.ClientProfile;
import pro.gravit.launcher.gui.JavaFXApplication;

public final class PcTheme {
    public static final String CLASSIC = "classic";
    public static final String MODERN = "modern";

    private static final Logger logger = LoggerFactory.getLogger(PcTheme.class);
    /**
     * It starts as classic and apply returns early on an unchanged value, so applying classic
     * first does nothing.
     */
    private static volatile String current = CLASSIC;

    private PcTheme() {
    }

    public static String current() {
        return current;
    }

    /**
     * Явный выбор из property pc.theme важнее имени профиля.
     */
    public static String themeFor(ClientProfile profile) {
        String configured = PcProfileLinks.property(profile, "pc.theme");
        if (configured != null) {
            // Any configured value other than "modern", ignoring case, gives classic: "Dark" →
            // classic.
            return MODERN.equalsIgnoreCase(configured) ? MODERN : CLASSIC;
        }
        String name = profile == null ? null : profile.getName();
        // The word may appear anywhere in the name: "Survival Modern" → modern.
        return name != null && name.toLowerCase().contains(MODERN) ? MODERN : CLASSIC;
    }

    public static Color bottomColor(String theme) {
        return MODERN.equals(theme)
            ? Color.web("#1c1a19")
            : Color.web("#16202b");
    }

    /** Подключает/отключает общий theme stylesheet на одной Scene. */
    public static void decorate(Scene scene) {
        try {
            String stylesheet = JavaFXApplication
                .getResourceURL("styles/theme-modern.css")
                .toString();
            // Removing first keeps the sheet from being added twice and drops it when switching
            // back to classic.
            scene.getStylesheets().remove(stylesheet);
            if (MODERN.equals(current)) {
                scene.getStylesheets().add(stylesheet);
            }
            if (scene.getRoot() != null) {
                scene.getRoot().getStyleClass().remove("theme-modern");
                if (MODERN.equals(current)) {
                    scene.getRoot().getStyleClass().add("theme-modern");
                }
            }
        } catch (Exception e) {
            logger.error("theme stylesheet", e);
        }
    }

    public static void apply(JavaFXApplication app, String rawTheme) {
        String theme = rawTheme == null ? CLASSIC : rawTheme;
        if (theme.equals(current)) {
            return;
        }
        // current is updated before any scene work, so it keeps the new value even if the steps
        // below fail and are only logged.
        current = theme;
        try {
            Scene scene = app.getMainStage().getStage().getScene();
            StackPane layout = (StackPane) scene.getRoot();
            ImageView live = null;
            // A snapshot is taken only once the layout has a width; otherwise the theme switches
            // without a fade.
            if (layout.getWidth() > 0) {
                SnapshotParameters params = new SnapshotParameters();
                params.setFill(Color.TRANSPARENT);
                live = new ImageView(layout.snapshot(params, null));
                // The overlay ignores the mouse, so the restyled interface below stays usable
                // during the 900 ms fade.
                live.setMouseTransparent(true);
                layout.getChildren().add(live);
            }

            decorate(scene);
            // The window's bottom colour follows the theme.
            scene.setFill(bottomColor(theme));

            if (live != null) {
                ImageView oldImage = live;
                FadeTransition fade = new FadeTransition(Duration.millis(900), oldImage);
                fade.setToValue(0.0);
                fade.setInterpolator(PcAnim.EASE_IN_OUT);
                fade.setOnFinished(event -> layout.getChildren().remove(oldImage));
                fade.play();
            }
        } catch (Exception e) {
            logger.error("theme apply", e);
        }
    }
}
