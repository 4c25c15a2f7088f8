package pro.gravit.launcher.gui.pc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * Game-log viewport — a virtualised {@link ListView} of parsed lines:
 * time · level · message, with stack-traces inheriting the level of the
 * line that threw. Level/search filters are a {@link FilteredList}
 * predicate; incoming lines are batched into a single update; auto-follow
 * stops on user scroll-up and resumes — hiding the tail button — when
 * reaching the bottom again. At most {@link #MAX_LINES} lines are kept.
 */
public class PcLogView extends StackPane {
    /** Ring cap. */
    public static final int MAX_LINES = 20000;

    /** A parsed log line. */
    record Line(String time, String level, String thread, String text) {
        String raw() {
            // Lines with no parsed time give the message text only, so the level is dropped even
            // when it was inherited from an earlier line.
            return time.isEmpty() ? text : time + "  " + level + " " + text;
        }
    }

    private static final Pattern TIME = Pattern.compile("(\\d{2}:\\d{2}:\\d{2})");
    private static final Pattern LEVEL =
            Pattern.compile("\\b(INFO|WARN|WARNING|ERROR|FATAL|SEVERE|DEBUG|TRACE)\\b");
    private static final Pattern THREAD = Pattern.compile("\\[([^\\]/]{2,40})/");
    /**
     * Group 1 is an optional time, with any fraction dropped. Then either groups 2 and 3, as in
     * "[main/INFO]", or a bare level in group 4. Example: "[12:34:56] [main/INFO]: Loading" gives
     * time 12:34:56, thread main, level INFO and text "Loading".
     */
    private static final Pattern HEAD = Pattern.compile(
        "^\\s*(?:\\[?(\\d{2}:\\d{2}:\\d{2})(?:[.:,]\\d{1,3})?\\]?\\s+)?"
            + "(?:\\[([^\\]/]{1,60})/(INFO|WARN|WARNING|ERROR|FATAL|SEVERE|DEBUG|TRACE)\\]\\s*(?:\\[[^\\]]{0,80}\\]\\s*)?:?\\s*"
            + "|\\[?(INFO|WARN|WARNING|ERROR|FATAL|SEVERE|DEBUG|TRACE)\\]?\\s+(?:\\[[^\\]]{0,80}\\]\\s*:?\\s*)?)"
    );

    private final ObservableList<Line> all = FXCollections.observableArrayList();
    /**
     * Starts with a pass-all predicate; refilter replaces it. The ListView only ever sees this
     * filtered view of all.
     */
    private final FilteredList<Line> shown = new FilteredList<>(all, l -> true);
    final ListView<Line> list = new ListView<>(shown);

    private final Button tail = new Button(PcI18n.t("runtime.pc.log.jumpToLatest"));
    private final IntegerProperty warnCount = new SimpleIntegerProperty();
    private final IntegerProperty errorCount = new SimpleIntegerProperty();
    private final IntegerProperty lineCount = new SimpleIntegerProperty();

    /**
     * pending, queue and flushScheduled are shared with the reader thread and are only touched
     * while holding the pending monitor.
     */
    private final StringBuilder pending = new StringBuilder();
    private final List<String> queue = new ArrayList<>();
    private boolean flushScheduled;

    /** Auto-follow the tail; user scrolling up clears it. */
    private boolean follow = true;
    private String level = "all";
    private String query = "";
    private String lastErrorText = "";

    // Level of the last entry; continuation lines (throwable and stack
    // frames without a head of their own) inherit it.
    private String lastLevel = "";

    public PcLogView() {
        getStyleClass().add("pc-log");
        list.getStyleClass().add("pc-log-list");
        list.setFocusTraversable(false);
        list.setCellFactory(lv -> new LineCell(this));

        tail.getStyleClass().add("pc-log-tail");
        tail.setGraphic(new PcIcon("down", 12));
        // The tail button starts invisible and click-through; showTail switches both together.
        tail.setOpacity(0);
        tail.setMouseTransparent(true);
        tail.setOnAction(e -> {
            follow = true;
            scrollToEnd();
            showTail(false);
        });
        StackPane.setAlignment(tail, Pos.BOTTOM_CENTER);
        StackPane.setMargin(tail, new Insets(0, 0, 13, 0));
        getChildren().addAll(list, tail);

        // Detect user scrolling: compare to the bottom after a pulse.
        list.addEventFilter(ScrollEvent.SCROLL, e -> Platform.runLater(this::checkFollow));
        list.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> Platform.runLater(this::checkFollow));
    }

    /** Append a raw chunk (any pipe chunking); lines are batched per frame. */
    public void append(String chunk) {
        if (chunk == null || chunk.isEmpty()) return;
        synchronized (pending) {
            // Dropping '\r' makes CRLF input split exactly like LF.
            pending.append(chunk.replace("\r", ""));
            int nl;
            // Only complete lines are queued; a trailing fragment waits for the next chunk or for
            // flushPartial.
            while ((nl = pending.indexOf("\n")) >= 0) {
                queue.add(pending.substring(0, nl));
                pending.delete(0, nl + 1);
            }
            // However many chunks arrive, only one flush is pending at a time.
            if (!flushScheduled && !queue.isEmpty()) {
                flushScheduled = true;
                Platform.runLater(this::flush);
            }
        }
    }

    /**
     * Queues whatever is still buffered without a final '\n' as a full line.
     */
    public void flushPartial() {
        synchronized (pending) {
            if (pending.length() > 0) {
                queue.add(pending.toString());
                pending.setLength(0);
            }
            if (!flushScheduled && !queue.isEmpty()) {
                flushScheduled = true;
                Platform.runLater(this::flush);
            }
        }
    }

    /** Apply the batch as one update. */
    private void flush() {
        List<String> batch;
        synchronized (pending) {
            // The batch is copied under the lock and parsed outside it, so append is never blocked
            // by parsing.
            batch = new ArrayList<>(queue);
            queue.clear();
            flushScheduled = false;
        }
        List<Line> added = new ArrayList<>(batch.size());
        for (String raw : batch) {
            // Blank lines are discarded and count toward nothing.
            if (raw.isBlank()) continue;
            Line l = parse(raw);
            added.add(l);
            // Counters see the normalised names only: WARNING is counted as WARN, and FATAL and
            // SEVERE as ERROR. They count since the last clear, including lines later trimmed by
            // the cap.
            if ("WARN".equals(l.level)) warnCount.set(warnCount.get() + 1);
            if ("ERROR".equals(l.level)) {
                errorCount.set(errorCount.get() + 1);
                // The last error text must be the MESSAGE, not a stack frame.
                String text = l.text.strip();
                if (!text.startsWith("at ") && !text.startsWith("...") && !text.isEmpty())
                    lastErrorText = text;
            }
        }
        all.addAll(added);
        // Trims the oldest lines in one range removal. For example, 20000 kept plus a batch of 50
        // removes the first 50.
        if (all.size() > MAX_LINES) all.remove(0, all.size() - MAX_LINES);
        lineCount.set(all.size());
        if (follow) scrollToEnd();
        else if (!added.isEmpty()) showTail(true);
    }

    Line parse(String raw) {
        // Tabs become spaces so a tab indent also passes the leading-space continuation test
        // below.
        String l = raw.replace("\t", "    ");
        String t = "", lv = "", th = "", text = l;
        Matcher h = HEAD.matcher(l);
        // Only a match that carries a level counts as a head.
        if (h.find() && h.end() > 0 && (h.group(3) != null || h.group(4) != null)) {
            t = h.group(1) == null ? "" : h.group(1);
            th = h.group(2) == null ? "" : h.group(2);
            String found = h.group(3) != null ? h.group(3) : h.group(4);
            // Levels are normalised to the names the filter, counters and cell style classes use.
            lv = switch (found) {
                case "WARNING" -> "WARN";
                case "FATAL", "SEVERE" -> "ERROR";
                default -> found;
            };
            text = l.substring(h.end());
            lastLevel = lv;
        } else {
            // Continuation of the previous entry (throwable + stack frames):
            // any indent, or JVM wording with no timestamp of its own.
            String probe = l.stripLeading().toLowerCase(Locale.ROOT);
            // Any leading space marks a continuation, whatever its wording.
            boolean stackLike = l.startsWith(" ")
                || probe.startsWith("at ") || probe.startsWith("caused by")
                || probe.startsWith("...") || probe.startsWith("suppressed:");
            // A head-less line that is not a continuation gets ERROR if it mentions "exception" or
            // "error:", and no level otherwise.
            lv = stackLike ? lastLevel
                : probe.contains("exception") || probe.contains("error:") ? "ERROR" : "";
            if (!stackLike) {
                // a head-less standalone line — not part of any entry
                // worth inheriting unless it reports an error itself
                lastLevel = probe.contains("exception") || probe.contains("error:")
                    ? "ERROR" : "";
            } else if (lv.equals("ERROR")) {
                lastLevel = lv;
            }
        }
        return new Line(t, lv, th, text);
    }

    // ---- public API -----------------------------------------------------

    public void clear() {
        // Buffered input is discarded. A flush already scheduled then runs with an empty queue.
        // lastLevel is kept, so a continuation arriving right after clear still inherits the
        // earlier level.
        synchronized (pending) {
            pending.setLength(0);
            queue.clear();
        }
        all.clear();
        warnCount.set(0);
        errorCount.set(0);
        lineCount.set(0);
        lastErrorText = "";
        follow = true;
        showTail(false);
    }

    /** Full text of all kept lines. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        // Rebuilt from parsed fields, so brackets and thread are lost. "[12:34:56] [main/INFO]:
        // Loading" becomes "12:34:56  INFO Loading".
        for (Line l : all) sb.append(l.raw()).append('\n');
        return sb.toString();
    }

    public String getLastErrorText() { return lastErrorText; }

    public void setLevel(String newLevel) {
        level = newLevel == null ? "all" : newLevel;
        refilter();
    }

    public void setQuery(String q) {
        // Lower-cased once here; the predicate matches against message text only, not time, level
        // or thread.
        query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        refilter();
    }

    private void refilter() {
        // Current values are captured, and the new predicate makes the FilteredList re-evaluate
        // every line.
        String lv = level;
        String q = query;
        // A specific level hides lines with an empty level; only "all" shows them.
        shown.setPredicate(l -> ("all".equals(lv) || lv.equals(l.level))
            && (q.isEmpty() || l.text.toLowerCase(Locale.ROOT).contains(q)));
        if (follow) scrollToEnd();
    }

    public IntegerProperty warnCountProperty() { return warnCount; }

    public IntegerProperty errorCountProperty() { return errorCount; }

    public IntegerProperty lineCountProperty() { return lineCount; }

    // ---- follow behaviour ----------------------------------------------

    private ScrollBar verticalBar() {
        // The bar exists only once the skin is built; before that this returns null and
        // checkFollow does nothing.
        for (Node n : list.lookupAll(".scroll-bar")) {
            if (n instanceof ScrollBar sb && sb.getOrientation() == Orientation.VERTICAL)
                return sb;
        }
        return null;
    }

    private void checkFollow() {
        ScrollBar sb = verticalBar();
        if (sb == null) return;
        // A hidden bar means everything fits, which counts as being at the bottom. The 1e-3 margin
        // absorbs floating-point error in the scroll value.
        boolean atBottom = !sb.isVisible() || sb.getValue() >= sb.getMax() - 1e-3;
        follow = atBottom;
        if (atBottom) showTail(false);
    }

    private void scrollToEnd() {
        if (!shown.isEmpty()) list.scrollTo(shown.size() - 1);
    }

    private void showTail(boolean show) {
        tail.setMouseTransparent(!show);
        PcAnim.slideY(tail, show ? 0 : 8, show ? 1 : 0, PcAnim.BASE, PcAnim.SPRING);
    }

    /** One log line cell. */
    static class LineCell extends ListCell<Line> {
        private final Label time = new Label();
        private final Label lvl = new Label();
        private final Label msg = new Label();
        private final HBox box = new HBox(7, time, lvl, msg);

        LineCell(PcLogView owner) {
            getStyleClass().add("pc-ln");
            time.getStyleClass().add("pc-ln-t");
            lvl.getStyleClass().add("pc-ln-l");
            msg.getStyleClass().add("pc-ln-m");
            time.setMinWidth(64);
            lvl.setMinWidth(40);
            msg.setWrapText(true);
            // Minimum height follows the preferred height so wrapped text is not clipped.
            msg.setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);
            // Wrap to the viewport, never past it (horizontal bar stays off).
            msg.maxWidthProperty().bind(owner.list.widthProperty().subtract(150));
            box.setAlignment(Pos.TOP_LEFT);
        }

        @Override
        protected void updateItem(Line item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so the previous item's level class must be removed first.
            getStyleClass().removeAll("INFO", "WARN", "ERROR", "DEBUG", "TRACE");
            if (empty || item == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            time.setText(item.time);
            lvl.setText(item.level);
            msg.setText(item.text);
            // The level name doubles as the style class.
            if (!item.level.isEmpty()) getStyleClass().add(item.level);
            setText(null);
            setGraphic(box);
        }
    }
}
