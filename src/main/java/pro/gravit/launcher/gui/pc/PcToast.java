/*
 * Builds, stacks and animates notification cards for a JavaFX UI. show sorts the raw title and
 * message into a Kind by keywords and rewrites them into display text. It then either refreshes an
 * identical card still on screen or creates a new one, dismissing the oldest while three are
 * shown. The static visible list is state shared by every card. dismiss takes a card out of that
 * list at once, then fades and collapses it, and only after that hands the node to the caller's
 * remover.
 */
package pro.gravit.launcher.gui.pc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * A single non-intrusive notification card: tinted icon tile, title, message and a shrinking
 * timer bar at the bottom. The card is added and removed through the callbacks supplied by the
 * caller; at most {@link #MAX_VISIBLE} cards are kept on screen at once.
 */
public final class PcToast {

    private static final int MAX_VISIBLE = 3;
    /**
     * How long the timer bar takes to shrink to zero, after which the card dismisses itself;
     * hovering pauses it, so a card can stay longer.
     */
    private static final Duration LIFETIME = Duration.seconds(4.5);

    /** Currently shown toasts, oldest first — for the cap and for identical-toast counting. */
    private static final List<PcToast> visible = new ArrayList<>();

    /**
     * The rewritten title and text joined by a newline; show compares it to detect a repeat of a
     * card already on screen.
     */
    private final String key;
    private final StackPane root = new StackPane();
    private final Label count = new Label();
    private final Region bar = new Region();
    /**
     * Supplied by the caller of show and called at the end of dismiss's collapse animation.
     */
    private final Consumer<StackPane> remover;
    /**
     * Null until appear calls startTimer, which is why the hover handlers check for null. Each
     * bump replaces it.
     */
    private Timeline timer;
    /**
     * Starts at 1, so the first repeat shows "×2".
     */
    private int repeats = 1;
    /**
     * Set once in dismiss. It stops a second dismiss, for example a click on close while the timer
     * finishes, and stops a mouse exit from resuming a stopped timer.
     */
    private boolean closing;

    private PcToast(String key, Kind kind, String title, String message, Consumer<StackPane> remover) {
        this.key = key;
        this.remover = remover;

        // The second class depends on the kind, for example "pc-toast-error" for Kind.ERROR.
        root.getStyleClass().addAll("pc-toast", "pc-toast-" + kind.name().toLowerCase(Locale.ROOT));
        root.setMaxWidth(380);
        root.setMinWidth(300);

        StackPane icon = new StackPane(new PcIcon(switch (kind) {
            case ERROR -> "alert";
            case SUCCESS -> "check";
            default -> "info";
        }, 15));
        icon.getStyleClass().add("pc-toast-icon");

        Label t = new Label(title);
        t.getStyleClass().add("pc-toast-title");
        count.getStyleClass().add("pc-toast-count");
        // Hidden and unmanaged, so the counter takes no space in the title row until bump shows
        // it.
        count.setVisible(false);
        count.setManaged(false);
        HBox titleRow = new HBox(6, t, count);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        Label text = new Label(message);
        text.getStyleClass().add("pc-toast-text");
        text.setWrapText(true);
        // Keep the full wrapped height so the text is never squeezed below it.
        text.setMinHeight(Region.USE_PREF_SIZE);

        VBox body = new VBox(2, titleRow, text);
        body.setMaxWidth(270);
        HBox.setHgrow(body, Priority.ALWAYS);

        Button close = new Button();
        close.getStyleClass().add("pc-toast-close");
        close.setGraphic(new PcIcon("close", 11));
        close.setOnAction(e -> dismiss());

        HBox content = new HBox(11, icon, body, close);
        content.setAlignment(Pos.CENTER_LEFT);
        content.getStyleClass().add("pc-toast-row");

        bar.getStyleClass().add("pc-toast-bar");
        bar.setMaxHeight(2);
        bar.setPrefHeight(2);
        // Capping max width at the pref width lets the animated prefWidth set the bar's real
        // width; otherwise the StackPane would stretch the bar across the card.
        bar.setMaxWidth(Region.USE_PREF_SIZE);
        StackPane.setAlignment(bar, Pos.BOTTOM_LEFT);

        root.getChildren().addAll(content, bar);

        // Clip rounded corners AND the children to the shape, or the icon tile and timer bar
        // draw square over the rounded card edges.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(26);
        clip.setArcHeight(26);
        // Bound rather than set once, so the clip follows the card as it resizes, including the
        // height collapse in dismiss.
        clip.widthProperty().bind(root.widthProperty());
        clip.heightProperty().bind(root.heightProperty());
        root.setClip(clip);

        root.setOnMouseEntered(e -> {
            if (timer != null) timer.pause();
        });
        root.setOnMouseExited(e -> {
            // Resumes only a live card, because dismiss has already stopped the timer of a closing
            // one.
            if (timer != null && !closing) timer.play();
        });
    }

    /** Classifies by RU/EN/UK keywords, then shows the toast. */
    public static void show(String title, String message, Consumer<StackPane> adder, Consumer<StackPane> remover) {
        // The kind comes from the raw text, before friendly replaces it, so keywords like
        // "exception" still count.
        Kind kind = kindOf(title, message);
        String shownTitle = titleOf(kind, title);
        String shownText = friendly(message);
        // For example title "Login" and message "timeout" give the key "Login\n" plus the
        // localized timeout sentence.
        String key = shownTitle + "\n" + shownText;

        // An identical toast already on screen: refresh it (counter + shake) instead of stacking dupes.
        for (PcToast existing : visible) {
            if (existing.key.equals(key) && !existing.closing) {
                existing.bump();
                return;
            }
        }
        // Cap the stack: dismiss the oldest first.
        while (visible.size() >= MAX_VISIBLE) {
            visible.get(0).dismiss();
        }
        PcToast toast = new PcToast(key, kind, shownTitle, shownText, remover);
        visible.add(toast);
        // The card is handed to the caller before appear, so it is already attached when
        // startTimer applies CSS and measures it.
        adder.accept(toast.root);
        toast.appear();
    }

    private static Kind kindOf(String title, String message) {
        String t = (title == null ? "" : title).toLowerCase(Locale.ROOT);
        String m = (message == null ? "" : message).toLowerCase(Locale.ROOT);
        // Error keywords are checked first, so "failed: file saved" counts as ERROR, not SUCCESS.
        if (t.contains("error") || t.contains("ошиб")
                || m.contains("exception") || m.contains("failed") || m.contains("ошиб")
                || m.contains("не удалось") || m.contains("помилк")
                || m.contains("не вдалося") || m.contains("couldn't") || m.contains("with an error")) {
            return Kind.ERROR;
        }
        if (m.contains("сохранён") || m.contains("скопирован") || m.contains("проверены")
                || m.contains("изменена") || m.contains("включён") || m.contains("удалены")
                || m.contains("saved") || m.contains("copied") || m.contains("checked")
                || m.contains("changed") || m.contains("mode on") || m.contains("deleted")
                || m.contains("збережено") || m.contains("скопійовано") || m.contains("перевірено")
                || m.contains("змінено") || m.contains("увімкнено") || m.contains("видалено")) {
            return Kind.SUCCESS;
        }
        return Kind.INFO;
    }

    private static String titleOf(Kind kind, String title) {
        String error = PcI18n.t("runtime.pc.common.error");
        // A null or blank title, "error" in any case, or the exact Russian word becomes a generic
        // title chosen by kind.
        if (title == null || title.isBlank()
                || title.equalsIgnoreCase("error") || title.equals("Ошибка")) {
            // For example a null title with an "exception" message gives the localized error
            // title, otherwise the fixed default name.
            return kind == Kind.ERROR ? error : "Stonecrest";
        }
        // The default name is itself swapped for a per-kind title, for example the localized
        // "done" title for SUCCESS.
        if (title.equals("Stonecrest")) {
            return switch (kind) {
                case ERROR -> error;
                case SUCCESS -> PcI18n.t("runtime.pc.common.done");
                default -> "Stonecrest";
            };
        }
        return title;
    }

    private static final Map<String, String> FRIENDLY = Map.of(
            "connection failed", "runtime.pc.toast.connectionFailed",
            "connection refused", "runtime.pc.toast.connectionRefused",
            "user not found", "runtime.pc.toast.userNotFound",
            "wrong password", "runtime.pc.toast.wrongPassword",
            "auth failed", "runtime.pc.toast.authFailed",
            "timeout", "runtime.pc.toast.timeout");

    /** Replaces raw exception text with a short human sentence. */
    private static String friendly(String message) {
        if (message == null || message.isBlank()) return PcI18n.t("runtime.pc.common.somethingWrong");
        String m = message.trim();
        String lower = m.toLowerCase(Locale.ROOT);
        // An explicit array fixes the matching order, since Map.of gives no iteration order. For
        // example "java.net.ConnectException: Connection refused" ends with ": connection refused"
        // and becomes that localized sentence.
        for (String key : new String[]{"user not found", "wrong password", "connection refused",
                "connection failed", "timeout", "auth failed"}) {
            // The space suffix also matches phrases like "read timeout"; the colon suffix is
            // already covered by it.
            if (lower.equals(key) || lower.endsWith(": " + key) || lower.endsWith(" " + key)) {
                return PcI18n.t(FRIENDLY.get(key));
            }
        }
        // Catches longer messages such as "Auth failed: bad token" that no suffix matched.
        if (lower.startsWith("auth failed")) return PcI18n.t(FRIENDLY.get("auth failed"));
        // Drop a leading java exception class name: "foo.bar.BazException: text" -> "text".
        int colon = m.indexOf(": ");
        if (colon > 0) {
            String head = m.substring(0, colon);
            // Only a head without spaces that ends in Exception or Error is stripped:
            // "java.io.IOException: disk full" becomes "disk full".
            if (head.matches("[\\w.$]+(Exception|Error)")) m = m.substring(colon + 2);
        }
        // Longer text is cut to 157 characters plus an ellipsis, 158 in all.
        return m.length() > 160 ? m.substring(0, 157) + "…" : m;
    }

    /** Fades and scales the card into place, then starts the timer. */
    private void appear() {
        // The starting offsets that the entrance timeline below animates back to rest.
        root.setOpacity(0);
        root.setTranslateY(-12);
        root.setScaleX(0.96);
        root.setScaleY(0.96);
        Timeline in = new Timeline(new KeyFrame(Duration.millis(392),
                new KeyValue(root.opacityProperty(), 1, PcAnim.EASE_OUT),
                new KeyValue(root.translateYProperty(), 0, PcAnim.SPRING),
                new KeyValue(root.scaleXProperty(), 1, PcAnim.SPRING),
                new KeyValue(root.scaleYProperty(), 1, PcAnim.SPRING)));
        in.play();
        // The timer starts alongside the entrance animation, not after it.
        startTimer();
    }

    /** Restarts the shrinking timer bar at full width. */
    private void startTimer() {
        // Without stopping it, the previous timer would keep running, finish and dismiss the
        // refreshed card.
        if (timer != null) timer.stop();
        root.applyCss();
        root.layout();
        // Before the first layout pass the width can still be 0, so the preferred width is the
        // fallback.
        double width = Math.max(root.getWidth(), root.prefWidth(-1));
        bar.setPrefWidth(width);
        timer = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(bar.prefWidthProperty(), width)),
                new KeyFrame(LIFETIME, new KeyValue(bar.prefWidthProperty(), 0)));
        timer.setOnFinished(e -> dismiss());
        timer.play();
    }

    /** A repeat: shake to draw attention, bump the counter, and restart the timer. */
    private void bump() {
        repeats++;
        count.setText("×" + repeats);
        count.setVisible(true);
        count.setManaged(true);
        // Restarting the timer gives a repeated toast a fresh full lifetime.
        PcAnim.shake(root);
        startTimer();
    }

    /** Fades and collapses out, then asks the owner to remove the node. */
    private void dismiss() {
        if (closing) return;
        closing = true;
        if (timer != null) timer.stop();
        // Removed at once so the slot is freed and show no longer matches or counts this card
        // during its exit animation.
        visible.remove(this);

        double h = root.getHeight();
        // Pinning pref height to the current height, with min 0, lets the collapse animate down
        // from the real height.
        root.setMinHeight(0);
        root.setPrefHeight(h);
        Timeline out = new Timeline(new KeyFrame(Duration.millis(PcAnim.BASE),
                new KeyValue(root.opacityProperty(), 0, PcAnim.EASE_OUT),
                new KeyValue(root.translateYProperty(), -8, PcAnim.EASE_OUT),
                new KeyValue(root.scaleXProperty(), 0.97, PcAnim.EASE_OUT),
                new KeyValue(root.scaleYProperty(), 0.97, PcAnim.EASE_OUT)));
        out.setOnFinished(e -> {
            // The second phase shrinks the height to 0 so the card's space closes before the
            // caller removes the node.
            Timeline collapse = new Timeline(new KeyFrame(Duration.millis(PcAnim.FAST),
                    new KeyValue(root.prefHeightProperty(), 0, PcAnim.EASE_OUT),
                    new KeyValue(root.maxHeightProperty(), 0, PcAnim.EASE_OUT)));
            // Max height starts at h, so it interpolates from h to 0 rather than from an unbounded
            // value.
            root.setMaxHeight(h);
            collapse.setOnFinished(x -> remover.accept(root));
            collapse.play();
        });
        out.play();
    }

    /** The three toast kinds, chosen by keyword. */
    public enum Kind { ERROR, SUCCESS, INFO }
}
