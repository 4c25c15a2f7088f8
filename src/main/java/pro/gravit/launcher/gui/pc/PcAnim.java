package pro.gravit.launcher.gui.pc;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.util.Duration;

/// Small reusable JavaFX animation primitives.
///
/// Public helpers either start a `Timeline`/transition or set mouse `EventHandler`s on animatable nodes.
public final class PcAnim {
    /**
     * Cubic-bezier easing with a fast start and a long settle. Shared as the default curve by
     * every helper below.
     */
    public static final Interpolator EASE_OUT = Interpolator.SPLINE(0.22, 1.0, 0.36, 1.0);
    public static final Interpolator EASE_IN_OUT = Interpolator.SPLINE(0.65, 0.0, 0.35, 1.0);
    /**
     * Overshoots past the target before settling back (see SpringInterpolator).
     */
    public static final Interpolator SPRING = new SpringInterpolator();
    /// Длительности анимаций (мс).
    public static final double FAST = 160.0;
    public static final double BASE = 280.0;
    public static final double SLOW = 520.0;
    public static final double STAGGER = 45.0;
    /// Style class узлов, которые `enter` поднимает при входе на экран.
    public static final String ENTER_CLASS = "pc-enter";

    private PcAnim() {
    }

    /// Поднимает контент экрана: все `.pc-enter`-узлы под `root` — хром (header/dock/corner)
    /// поднимается с фиксированной задержкой, остальные узлы — со стаггером.
    public static void enter(Parent root) {
        // Nodes are collected first so the stagger counter follows tree order, not timing of each
        // rise.
        List<Node> items = new ArrayList<>();
        collect(root, items);
        int i = 0;
        for (Node n : items) {
            // Chrome nodes all share a fixed 40 ms delay and never advance the stagger counter.
            if (isChrome(n)) {
                rise(n, 40.0);
            } else {
                // Only non-chrome nodes count. Delays run 60, 85, 110 … and are capped at 60 + 150
                // = 210 ms from the seventh node on, so long lists don't lag.
                rise(n, 60 + Math.min(i++ * 25, 150));
            }
        }
    }

    private static boolean isChromeId(String id) {
        return "header".equals(id) || "dockRow".equals(id) || "corner".equals(id);
    }

    /**
     * A node counts as chrome if it or any ancestor has one of the chrome ids. Null ids fall
     * through to false.
     */
    private static boolean isChrome(Node n) {
        if (isChromeId(n.getId())) return true;
        for (Parent p = n.getParent(); p != null; p = p.getParent()) {
            if (isChromeId(p.getId())) return true;
        }
        return false;
    }

    /// Поднимает элемент снизу: стартует невидимым и `+12px` вниз, через `delay` мс плавно
    /// приезжает в нулевое смещение.
    public static void rise(Node n, double delay) {
        // Set the start state immediately, because the first key frame only applies once the delay
        // has passed. Otherwise the node would show at its final place during the delay.
        n.setOpacity(0.0);
        n.setTranslateY(12.0);
        Timeline t = new Timeline(new KeyFrame(Duration.ZERO,
            new KeyValue(n.opacityProperty(), 0),
            new KeyValue(n.translateYProperty(), 12)
        ), new KeyFrame(Duration.millis(SLOW),
            new KeyValue(n.opacityProperty(), 1, EASE_OUT),
            new KeyValue(n.translateYProperty(), 0, EASE_OUT)
        ));
        t.setDelay(Duration.millis(delay));
        t.play();
    }

    /**
     * Pre-order walk: a matching parent is added before its children, and both are animated if
     * both carry the class.
     */
    private static void collect(Node n, List<Node> out) {
        if (n.getStyleClass().contains(ENTER_CLASS)) {
            out.add(n);
        }
        if (n instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) collect(child, out);
        }
    }

    /**
     * FadeTransition without a from-value starts from the current opacity, so it is forced to 0
     * first.
     */
    public static void fadeIn(Node node, double dur) {
        node.setOpacity(0.0);
        FadeTransition ft = new FadeTransition(Duration.millis(dur), node);
        ft.setToValue(1.0);
        ft.setInterpolator(EASE_OUT);
        ft.play();
    }

    /// Заменяет один экран другим, сохраняя прежний slotting layout (только через visible).
    ///
    /// `direction > 0` — идём вперёд (старое уходит влево, новое въезжает справа), `< 0` — назад
    /// (симметрично в обратную сторону). На новом экране затем запускается `enter`.
    public static void slideSwap(Node fromScreen, Node toScreen, int direction) {
        // Passing the same node twice skips the exit animation, so the screen isn't hidden right
        // after being shown.
        if (fromScreen != null && fromScreen != toScreen) {
            final Node departing = fromScreen;
            Timeline out = new Timeline(new KeyFrame(Duration.millis(BASE),
                new KeyValue(departing.opacityProperty(), 0, EASE_OUT),
                new KeyValue(departing.translateXProperty(), -16 * direction, EASE_OUT)
            ));
            // Offset is reset after hiding so the screen starts clean when shown again. Opacity
            // stays 0 until the next swap sets it.
            out.setOnFinished(e -> {
                departing.setVisible(false);
                departing.setTranslateX(0.0);
            });
            out.play();
        }
        toScreen.setVisible(true);
        toScreen.setOpacity(0.0);
        // The offset is 16 px times direction. A direction of 0 gives a pure fade.
        toScreen.setTranslateX(16 * direction);
        Timeline in = new Timeline(new KeyFrame(Duration.millis(SLOW),
            new KeyValue(toScreen.opacityProperty(), 1, EASE_OUT),
            new KeyValue(toScreen.translateXProperty(), 0, EASE_OUT)
        ));
        // The short delay lets the outgoing screen start moving before the new one appears.
        in.setDelay(Duration.millis(40.0));
        in.play();
        // Child rise animations run in parallel with the screen slide.
        if (toScreen instanceof Parent p) {
            enter(p);
        }
    }

    /// Подъём при наведении: hover — translateY = `lift`, уход — `0`.
    public static void hoverLift(Node node, double lift) {
        // Replaces any mouse-entered/exited handlers already set on the node.
        node.setOnMouseEntered(e -> to(node, lift, 1.0));
        node.setOnMouseExited(e -> to(node, 0.0, 1.0));
    }

    /// Плавный переход к целевым translateY/scale за `BASE*1.6`. Используется для hover-подъёма.
    public static void to(Node n, double y, double scale) {
        // No start frame, so it animates from current values and a hover interrupted mid-way
        // reverses smoothly. Duration is 280 × 1.6 = 448 ms.
        Timeline t = new Timeline(new KeyFrame(Duration.millis(BASE * 1.6),
            new KeyValue(n.translateYProperty(), y, EASE_OUT),
            new KeyValue(n.scaleXProperty(), scale, EASE_OUT),
            new KeyValue(n.scaleYProperty(), scale, EASE_OUT)
        ));
        t.play();
    }

    /// Press-эффект: вжимание до 0.98 при нажатии и возврат к 1 при отпускании.
    /// Translate не трогаем, только scale, чтобы не сбивать hover-оффсет.
    public static void press(Node node) {
        // Replaces existing pressed/released handlers. Scale jumps instantly, without a timeline.
        node.setOnMousePressed(e -> {
            node.setScaleX(0.98);
            node.setScaleY(0.98);
        });
        node.setOnMouseReleased(e -> {
            node.setScaleX(1.0);
            node.setScaleY(1.0);
        });
    }

    /// Универсальный переход к целевым translateY/opacity с произвольной длительностью
    /// и интерполятором.
    public static Timeline slideY(Node node, double y, double opacity, double dur, Interpolator ip) {
        // Starts from current values. The running timeline is returned so callers can stop it or
        // hook onFinished.
        Timeline t = new Timeline(
            new KeyFrame(Duration.millis(dur),
                new KeyValue(node.translateYProperty(), y, ip),
                new KeyValue(node.opacityProperty(), opacity, ip)
            ));
        t.play();
        return t;
    }

    /// Двигает узел вдоль оси X за `dur` мс.
    public static Timeline slideX(Node node, double x, double dur, Interpolator ip) {
        Timeline t = new Timeline(
            new KeyFrame(Duration.millis(dur),
                new KeyValue(node.translateXProperty(), x, ip)
            ));
        t.play();
        return t;
    }

    /// Короткое покачивание узла по горизонтали.
    public static void shake(Node node) {
        // Five 76 ms steps, 380 ms in total, with amplitude dying down 5, 5, 3, 1 and ending back
        // at 0.
        Timeline t = new Timeline(
            new KeyFrame(Duration.millis(0),
                new KeyValue(node.translateXProperty(), 0)
            ), new KeyFrame(Duration.millis(76),
                new KeyValue(node.translateXProperty(), -5)
            ), new KeyFrame(Duration.millis(152),
                new KeyValue(node.translateXProperty(), 5)
            ), new KeyFrame(Duration.millis(228),
                new KeyValue(node.translateXProperty(), -3)
            ), new KeyFrame(Duration.millis(304),
                new KeyValue(node.translateXProperty(), 1)
            ), new KeyFrame(Duration.millis(380),
                new KeyValue(node.translateXProperty(), 0)
            ));
        t.play();
    }
}
