package pro.gravit.launcher.gui.pc;

import java.util.Map;

import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.shape.SVGPath;

/**
 * Линейная иконка по имени ("globe", "plus", "close"...) размером size×size пикселей.
 * Контур рисуется в поле 24×24 и масштабируется; цвет линии задаёт CSS-класс {@code pc-icon-path}
 * ({@code -fx-stroke}). Неизвестное имя даёт пустое место того же размера.
 */
public class PcIcon extends StackPane {
    private static final Map<String, String> PATHS = Map.ofEntries(
            Map.entry("plus", "M12 5V19M5 12H19"),
            Map.entry("minus", "M5 12H19"),
            Map.entry("close", "M6 6L18 18M18 6L6 18"),
            Map.entry("chevron", "M6 9L12 15L18 9"),
            Map.entry("down", "M12 5V19M6 13L12 19L18 13"),
            Map.entry("check", "M5 12L10 17L19 7"),
            Map.entry("external", "M14 4H20V10M20 4L11 13M18 14V20H4V6H10"),
            Map.entry("globe", "M12 3A9 9 0 1 0 12 21A9 9 0 1 0 12 3ZM3 12H21M12 3C8.5 7 8.5 17 12 21M12 3C15.5 7 15.5 17 12 21"),
            Map.entry("home", "M3 11L12 4L21 11M5 10V20H10V14H14V20H19V10"),
            Map.entry("map", "M3 6L9 3L15 6L21 3V18L15 21L9 18L3 21ZM9 3V18M15 6V21"),
            Map.entry("users", "M9 11A4 4 0 1 0 9 3A4 4 0 1 0 9 11ZM2 21V19A5 5 0 0 1 7 14H11A5 5 0 0 1 16 19V21M16 3.5A4 4 0 0 1 16 10.5M22 21V19A5 5 0 0 0 18.5 14.2"),
            Map.entry("clock", "M12 3A9 9 0 1 0 12 21A9 9 0 1 0 12 3ZM12 7V12L15.5 14"),
            Map.entry("alert", "M12 3L22 20H2ZM12 9V14M12 17V17.5"),
            Map.entry("info", "M12 3A9 9 0 1 0 12 21A9 9 0 1 0 12 3ZM12 11V17M12 7V7.5"));

    public PcIcon(String name, double size) {
        getStyleClass().add("pc-icon");
        setMinSize(size, size);
        setPrefSize(size, size);
        setMaxSize(size, size);
        SVGPath path = new SVGPath();
        path.setContent(PATHS.getOrDefault(name, ""));
        path.getStyleClass().add("pc-icon-path");
        path.setFill(Color.TRANSPARENT);
        path.setStroke(Color.web("#e6e9ee"));
        path.setStrokeWidth(2);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // The 24-unit drawing is scaled about its centre, which the pane keeps in its middle.
        path.setScaleX(size / 24);
        path.setScaleY(size / 24);
        setMouseTransparent(true);
        getChildren().add(path);
    }
}
