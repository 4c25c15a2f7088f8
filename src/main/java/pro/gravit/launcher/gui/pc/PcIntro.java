/*
 * Plays a one-shot opening animation over an existing layout. The logo fades in and pops up
 * enlarged at the vertical middle of the root, glows, and sends two expanding rings across an
 * optional overlay. It then slides back to its laid-out place while the title, subtitle and the
 * other given nodes fade or rise in. play hides the nodes at once and leaves the real setup to
 * start, run later on the JavaFX application thread so it can measure a laid-out scene. Each
 * animation goes through add, which plays and records it, and each effect registers a finisher
 * that writes its end state; a mouse press during the intro runs finish, which jumps everything to
 * the end.
 */
package pro.gravit.launcher.gui.pc;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public final class PcIntro {
    /**
     * Every timeline started through add, kept so finish can jump them all to their end at once.
     */
    private final List<Animation> anims = new ArrayList<>();
    /**
     * Actions that force each animated node into its end state; they also repeat the cleanup done
     * in onFinished handlers, such as removing wave rings and reveal clips, for when a skip cuts
     * the timelines short.
     */
    private final List<Runnable> finishers = new ArrayList<>();
    /**
     * Set either by a skip or when the closing pause ends; once true, finish returns at once, so
     * the finishers run at most once.
     */
    private boolean finished;

    private PcIntro() {
    }

    /**
     * Hides every animated node in the caller's own pass, so nothing shows in its final state
     * before start runs. overlay may be null, in which case no rings are drawn; rise and fade are
     * iterated again later in start.
     */
    public static void play(Parent root, Pane overlay, Node logo, Node title, Node subtitle, List<Node> rise, List<Node> fade) {
        PcIntro intro = new PcIntro();
        for (Node node : rise) node.setOpacity(0);
        for (Node node : fade) node.setOpacity(0);
        title.setOpacity(0);
        subtitle.setOpacity(0);
        logo.setOpacity(0);
        Platform.runLater(() -> intro.start(root, overlay, logo, title, subtitle, rise, fade));
    }

    /**
     * applyCss and layout force a layout pass first, so the logo bounds read next reflect real
     * positions rather than unset zero sizes.
     */
    private void start(Parent root, Pane overlay, Node logo, Node title, Node subtitle, List<Node> rise, List<Node> fade) {
        root.applyCss();
        root.layout();
        // Maps the logo's own layout bounds to scene space and back into root space, so offsets
        // and transforms of nested parents are included.
        Bounds logoBounds = root.sceneToLocal(logo.localToScene(logo.getLayoutBounds()));
        double centerX = logoBounds.getMinX() + logoBounds.getWidth() / 2;
        double rootHeight = root.getLayoutBounds().getHeight();
        // The negated comparison also sends a NaN height to the fallback, not only zero or a
        // negative value.
        if (!(rootHeight > 0)) rootHeight = 768; // не удалось померить -- берём 768
        double logoCenterTargetY = rootHeight / 2;
        double logoCenterY = logoBounds.getMinY() + logoBounds.getHeight() / 2;
        // Example: a root height of 800 and a logo centred at y=150 give travel 250, so the logo
        // starts 250 px lower, at the root's middle.
        double travel = logoCenterTargetY - logoCenterY;

        // These starting values match the first keyframes of the pop and of settle, so neither
        // timeline jumps when it begins.
        logo.setTranslateY(travel);
        logo.setScaleX(0.55);
        logo.setScaleY(0.55);
        // The glow begins at radius 0 with alpha 0; the theme accent then replaces the colour,
        // still at alpha 0, so the effect stays invisible until the glow timeline raises it.
        DropShadow glow = new DropShadow(0, Color.web("#007fc7", 0));
        Color accent = PcTheme.MODERN.equals(PcTheme.current()) ? Color.web("#da7a22") : Color.web("#007fc7");
        glow.setColor(accent.deriveColor(0, 1, 1, 0));
        logo.setEffect(glow);

        // Pop: over 650 ms the logo fades in and grows from 0.55 to 1.18, the scale eased with
        // PcAnim.SPRING.
        add(new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(logo.opacityProperty(), 0),
                        new KeyValue(logo.scaleXProperty(), 0.55),
                        new KeyValue(logo.scaleYProperty(), 0.55)),
                new KeyFrame(Duration.millis(650),
                        new KeyValue(logo.opacityProperty(), 1, PcAnim.EASE_OUT),
                        new KeyValue(logo.scaleXProperty(), 1.18, PcAnim.SPRING),
                        new KeyValue(logo.scaleYProperty(), 1.18, PcAnim.SPRING))
        ));
        // Glow: held at radius 0 until 350 ms, it flares to radius 46 at 55% accent alpha by 900
        // ms, then eases to radius 18 at 25% alpha by 1900 ms, the same values the finisher
        // writes.
        add(new Timeline(
                new KeyFrame(Duration.millis(350), new KeyValue(glow.radiusProperty(), 0)),
                new KeyFrame(Duration.millis(900),
                        new KeyValue(glow.radiusProperty(), 46, PcAnim.EASE_OUT),
                        new KeyValue(glow.colorProperty(), accent.deriveColor(0, 1, 1, 0.55), PcAnim.EASE_OUT)),
                new KeyFrame(Duration.millis(1900),
                        new KeyValue(glow.radiusProperty(), 18, PcAnim.EASE_IN_OUT),
                        new KeyValue(glow.colorProperty(), accent.deriveColor(0, 1, 1, 0.25), PcAnim.EASE_IN_OUT))
        ));

        if (overlay != null) {
            // Half the logo's larger side times 1.18 matches the popped logo, minus 4. Example: a
            // 120×100 logo gives 120 / 2 * 1.18 - 4 = 66.8.
            double baseRadius = Math.max(logoBounds.getWidth(), logoBounds.getHeight()) / 2 * 1.18 - 4;
            // The ring centre is the logo's mid-root position, mapped from root space into overlay
            // space because the two panes need not share coordinates.
            Point2D center = overlay.sceneToLocal(root.localToScene(centerX, rootHeight / 2));
            // Two rings from the same centre, started 380 ms apart, so they expand one after the
            // other.
            wave(overlay, center.getX(), center.getY(), baseRadius, accent, 380);
            wave(overlay, center.getX(), center.getY(), baseRadius, accent, 760);
        }

        // Delayed to 1050 ms rather than keyed there, so it leaves the logo to the pop until then.
        Timeline settle = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(logo.translateYProperty(), travel),
                        new KeyValue(logo.scaleXProperty(), 1.18),
                        new KeyValue(logo.scaleYProperty(), 1.18)),
                new KeyFrame(Duration.millis(700),
                        new KeyValue(logo.translateYProperty(), 0, PcAnim.EASE_IN_OUT),
                        new KeyValue(logo.scaleXProperty(), 1, PcAnim.EASE_IN_OUT),
                        new KeyValue(logo.scaleYProperty(), 1, PcAnim.EASE_IN_OUT)));
        settle.setDelay(Duration.millis(1050));
        add(settle);
        // One finisher writes the end values of pop, glow and settle together, since a skip can
        // land in the middle of any of them.
        finishers.add(() -> {
            logo.setTranslateY(0);
            logo.setScaleX(1);
            logo.setScaleY(1);
            logo.setOpacity(1);
            glow.setRadius(18);
            glow.setColor(accent.deriveColor(0, 1, 1, 0.25));
        });

        // The title rises 14 px starting at 1350 ms; the subtitle's reveal starts 200 ms later.
        rise(title, 1350, 14);
        reveal(subtitle, 1550);

        // at is each rise node's start time, 70 ms apart, and afterwards the time just past the
        // last one. Example: three nodes start at 1800, 1870 and 1940, leaving at = 2010; with
        // none, at stays 1800.
        double at = 1800;
        for (Node node : rise) {
            rise(node, at, 12);
            at += 70;
        }
        for (Node node : fade) {
            fade(node, 1800);
        }

        EventHandler<MouseEvent> skip = skipHandler(root);
        // As an event filter the skip sees a press anywhere in the root during capture, before
        // child handlers, and it does not consume the press.
        root.addEventFilter(MouseEvent.MOUSE_PRESSED, skip);
        // The pause is not recorded in anims, so a skip does not stop it; it ends 100 ms after the
        // last rise would end.
        PauseTransition done = new PauseTransition(Duration.millis(at + PcAnim.SLOW + 100));
        done.setOnFinished(event -> {
            root.removeEventFilter(MouseEvent.MOUSE_PRESSED, skip);
            finished = true;
        });
        done.play();
    }

    /**
     * The one-element array lets the lambda refer to its own instance, so the filter removes
     * itself after the first press.
     */
    private EventHandler<MouseEvent> skipHandler(Parent root) {
        EventHandler<MouseEvent>[] handler = new EventHandler[1];
        handler[0] = event -> {
            finish();
            root.removeEventFilter(MouseEvent.MOUSE_PRESSED, handler[0]);
        };
        return handler[0];
    }

    /**
     * Jumping each animation to its total duration and then stopping it leaves it at its last
     * keyframe; the finishers then set the same end values and remove temporary rings and clips.
     */
    private void finish() {
        if (finished) return;
        finished = true;
        for (Animation anim : anims) {
            anim.jumpTo(anim.getTotalDuration());
            anim.stop();
        }
        for (Runnable finisher : finishers) {
            finisher.run();
        }
    }

    /**
     * Every timeline passes through here, so it is both started and recorded for finish.
     */
    private void add(Animation anim) {
        anims.add(anim);
        anim.play();
    }

    /**
     * Setting the start values directly makes the timeline's implicit start match its first
     * keyframe, so nothing moves before at; from there the node eases in over PcAnim.SLOW ms.
     */
    private void rise(Node node, double at, double distance) {
        node.setOpacity(0);
        node.setTranslateY(distance);
        add(new Timeline(
                new KeyFrame(Duration.millis(at),
                        new KeyValue(node.opacityProperty(), 0),
                        new KeyValue(node.translateYProperty(), distance)),
                new KeyFrame(Duration.millis(at + PcAnim.SLOW),
                        new KeyValue(node.opacityProperty(), 1, PcAnim.EASE_OUT),
                        new KeyValue(node.translateYProperty(), 0, PcAnim.EASE_OUT))
        ));
        finishers.add(() -> {
            node.setOpacity(1);
            node.setTranslateY(0);
        });
    }

    /**
     * Unlike rise, opacity is not reset here; fade relies on play having already set it to 0,
     * which the timeline takes as its implicit start.
     */
    private void fade(Node node, double at) {
        add(new Timeline(
                new KeyFrame(Duration.millis(at), new KeyValue(node.opacityProperty(), 0)),
                new KeyFrame(Duration.millis(at + PcAnim.SLOW), new KeyValue(node.opacityProperty(), 1, PcAnim.EASE_OUT))
        ));
        finishers.add(() -> node.setOpacity(1));
    }

    /**
     * Widens a clip from a zero-width strip at half the node's width out to the full bounds plus 2
     * px on each side, 4 px taller above and below. Example: width 200 from minX 0 grows from
     * x=100, width 0 to x=-2, width 204 over 620 ms.
     */
    private void reveal(Node node, double at) {
        Bounds bounds = node.getLayoutBounds();
        double centerX = bounds.getWidth() / 2;
        double height = bounds.getHeight() + 8;
        Rectangle clip = new Rectangle(centerX, bounds.getMinY() - 4, 0, height);
        node.setClip(clip);
        node.setOpacity(0);
        // Opacity jumps to 1 only one ms after at, once the clip is already zero-width, so the
        // text appears from its middle outwards.
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(at),
                        new KeyValue(node.opacityProperty(), 0),
                        new KeyValue(clip.xProperty(), centerX),
                        new KeyValue(clip.widthProperty(), 0)),
                new KeyFrame(Duration.millis(at + 1),
                        new KeyValue(node.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(at + 620),
                        new KeyValue(clip.xProperty(), bounds.getMinX() - 2, PcAnim.EASE_OUT),
                        new KeyValue(clip.widthProperty(), bounds.getWidth() + 4, PcAnim.EASE_OUT))
        );
        // Dropping the clip at the end leaves the node unclipped if it later grows.
        timeline.setOnFinished(event -> node.setClip(null));
        add(timeline);
        finishers.add(() -> {
            node.setClip(null);
            node.setOpacity(1);
        });
    }

    /**
     * The ring is unmanaged and mouse-transparent, so it neither affects the overlay's layout nor
     * blocks clicks. After the delay it fades from 0.7 opacity while scaling to 2.1 over 1100 ms
     * and is then removed. Example: radius 66.8 grows to about 140.
     */
    private void wave(Pane overlay, double x, double y, double radius, Color color, double delay) {
        Circle ring = new Circle(x, y, radius);
        ring.setFill(Color.TRANSPARENT);
        ring.setStroke(color);
        ring.setStrokeWidth(2);
        ring.setOpacity(0);
        ring.setMouseTransparent(true);
        ring.setManaged(false);
        overlay.getChildren().add(ring);
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(delay),
                        new KeyValue(ring.opacityProperty(), 0.7),
                        new KeyValue(ring.scaleXProperty(), 1),
                        new KeyValue(ring.scaleYProperty(), 1)),
                new KeyFrame(Duration.millis(delay + 1100),
                        new KeyValue(ring.opacityProperty(), 0, PcAnim.EASE_OUT),
                        new KeyValue(ring.scaleXProperty(), 2.1, PcAnim.EASE_OUT),
                        new KeyValue(ring.scaleYProperty(), 2.1, PcAnim.EASE_OUT))
        );
        timeline.setOnFinished(event -> overlay.getChildren().remove(ring));
        add(timeline);
        // A skip stops the timeline early, so this removal covers the ring as well.
        finishers.add(() -> overlay.getChildren().remove(ring));
    }
}
