/*
 * Shows a live download log as a JavaFX pane with a source list above a scrolling list of event
 * rows. A Timeline calls pull every 150 ms on the JavaFX thread; pull reads events newer than
 * readSeq from the shared PcDownloadEvents store and routes each one through show. Events without
 * a code become plain timestamped rows. Codes ending in ".speed" update per-source rows kept in
 * sourceRows, and other codes are rendered through i18n templates by text. layoutSources rebuilds
 * the visible source list after changes, and expireSources drops stale rows. start begins polling
 * and stop ends it.
 */
package pro.gravit.launcher.gui.pc;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Живой журнал загрузки на PC-лаунчере.
 * <p>
 * Две зоны: строки событий и список источников со скоростью по каждому:
 * зеркала — постоянные строки (idle/ok/fail/bad), остальные источники —
 * временные строки, в том числе сводные p2p.peers.speed и p2p.upload.speed.
 * <p>
 * Данные тянутся поллингом 150 мс из общего PcDownloadEvents. Авто-прокрутка
 * держится, пока пользователь не прокрутил руками.
 */
public class PcDownloadLog extends StackPane {
    /**
     * Prefix for every PcI18n key used here; each lookup treats a result equal to the requested
     * key as missing and falls back to raw text.
     */
    private static final String KEY_PREFIX = "runtime.pc.dl.";
    /**
     * addRow drops the oldest event rows beyond this count.
     */
    private static final int MAX_ROWS = 400;
    private static final double POLL_MS = 150;

    /**
     * Строка-источник исчезает, если событий не было столько.
     */
    private static final long SOURCE_TTL_MS = 3500;

    /**
     * Максимум временных источников, показываемых после зеркал.
     */
    private static final int MAX_SOURCES = 4;

    /**
     * Timestamps are shown in the system default time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    private final VBox sources = new VBox();
    private final Label sourcesTitle = new Label(PcI18n.t(KEY_PREFIX + "src.title"));
    private final VBox sourcesBox = new VBox(sourcesTitle, sources);
    /**
     * Keys are MIRROR_KEY plus host for mirrors, the bare code for aggregate speeds, and code +
     * "|" + source for other sources; insertion order is kept, but layoutSources sets the display
     * order.
     */
    private final Map<String, Source> sourceRows = new LinkedHashMap<>();
    private final VBox rows = new VBox();
    private final ScrollPane scroll = new ScrollPane(rows);
    private final Label empty = new Label(PcI18n.t(KEY_PREFIX + "empty"));
    private final Timeline poll;
    /**
     * Sequence number of the last event consumed; pull asks the store only for later events.
     */
    private long readSeq;
    /**
     * When true, each growth of the event rows scrolls to the bottom.
     */
    private boolean follow = true;

    /**
     * Ключ строки-источника; "mirrors.speed|host" — события зеркал.
     */
    private static final String MIRROR_KEY = "mirrors.speed|";

    public PcDownloadLog() {
        getStyleClass().add("pc-dl");
        sourcesTitle.getStyleClass().add("pc-dl-src-title");
        sources.getStyleClass().add("pc-dl-src-rows");
        sourcesBox.getStyleClass().add("pc-dl-src");
        // Hidden and unmanaged, so it takes no space until layoutSources has at least one row to
        // show.
        sourcesBox.setVisible(false);
        sourcesBox.setManaged(false);
        rows.getStyleClass().add("pc-dl-rows");
        rows.setFillWidth(true);
        scroll.getStyleClass().add("pc-dl-scroll");
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        empty.getStyleClass().add("pc-dl-empty");
        StackPane body = new StackPane(scroll, empty);
        VBox.setVgrow(body, Priority.ALWAYS);
        getChildren().add(new VBox(sourcesBox, body));
        // авто-прокрутка: следить за хвостом, пока не прокручено руками
        scroll.setOnScroll(event -> follow = scroll.getVvalue() >= scroll.getVmax() - 0.02);
        scroll.vvalueProperty().addListener((obs, ov, nv) -> {
            // Checked only while the pane is pressed, so the listener's own setVvalue calls never
            // turn follow off.
            if (scroll.isPressed()) follow = nv.doubleValue() >= scroll.getVmax() - 0.02;
        });
        rows.heightProperty().addListener((obs, ov, nv) -> {
            if (follow) scroll.setVvalue(scroll.getVmax());
        });
        // Created stopped; start plays it.
        poll = new Timeline(new KeyFrame(Duration.millis(POLL_MS), event -> pull()));
        poll.setCycleCount(Timeline.INDEFINITE);
    }

    /**
     * Запуск загрузки: журнал и источники с нуля.
     */
    public void start() {
        rows.getChildren().clear();
        sources.getChildren().clear();
        sourceRows.clear();
        sourcesBox.setVisible(false);
        sourcesBox.setManaged(false);
        empty.setVisible(true);
        follow = true;
        // читать начиная с последнего показанного события
        readSeq = PcDownloadEvents.shownSeq();
        // Mirror rows are created before the first pull, and that pull drains the backlog at once
        // instead of waiting for the first tick.
        syncMirrors();
        pull();
        poll.play();
    }

    public void stop() {
        // A last pull shows events pushed just before stopping; event rows stay visible and only
        // the source list is cleared.
        pull();
        poll.stop();
        sources.getChildren().clear();
        sourceRows.clear();
        sourcesBox.setVisible(false);
        sourcesBox.setManaged(false);
    }

    /**
     * Добавляет событие от лаунчера в общий журнал.
     */
    public void addLocal(String text) {
        // Nothing is added to rows here; the line appears when pull reads it back from the store.
        // Null or blank text is dropped.
        if (text != null && !text.isBlank())
            PcDownloadEvents.push(System.currentTimeMillis(), "launcher", null, new String[0], text);
    }

    /**
     * Вытягивает новые события из общего журнала.
     */
    private void pull() {
        for (PcDownloadEvent e : PcDownloadEvents.after(readSeq)) {
            // readSeq advances before show, so an event that throws is skipped rather than retried
            // on every tick.
            readSeq = e.seq();
            try { show(e); } catch (Throwable ignored) { /* битое событие не рушит поллинг */ }
        }
        // всё прочитанное отмечается как показанное
        PcDownloadEvents.markShown(readSeq);
        // Runs on every tick, even with no new events, so silent sources still age out.
        expireSources();
    }

    /**
     * "mirrors.speed.p2p" also ends with ".speed", so it must be tested before the suffix branch
     * or it would become a source row.
     */
    private void show(PcDownloadEvent e) {
        if (e.code() == null) {
            addRow(e.time(), e.module(), e.text());
        } else if (e.code().equals("mirrors.speed.p2p")) {
            // в журнале не показывается
        } else if (e.code().endsWith(".speed")) {
            updateSource(e);
        } else {
            if (e.module().equals("mirrors")) syncMirrors(); // смена состояния зеркала
            addRow(e.time(), e.module(), text(e.code(), e.args()));
        }
    }

    /**
     * Строка-источник: тег, имя, состояние, скорость и объём.
     *
     * @param permanent зеркала не исчезают и показываются даже в idle (0.0)
     */
    private Source sourceRow(String key, String module, boolean permanent) {
        // Later events for the same key update this row; the module tag and the permanent flag are
        // fixed when the row is first created.
        Source existing = sourceRows.get(key);
        if (existing != null) return existing;
        Label tag = new Label(tag(module));
        tag.getStyleClass().addAll("pc-dl-tag", "pc-dl-tag-" + module);
        tag.setMinWidth(Label.USE_PREF_SIZE);
        Label name = new Label();
        name.getStyleClass().add("pc-dl-src-name");
        name.setMinWidth(40);
        Label state = new Label();
        state.getStyleClass().add("pc-dl-src-state");
        // состояние зеркала — см. syncMirrors
        HBox.setHgrow(state, Priority.ALWAYS);
        state.setMaxWidth(Double.MAX_VALUE);
        Label value = new Label(PcI18n.f(KEY_PREFIX + "src.speed", "0.0"));
        value.getStyleClass().add("pc-dl-src-speed");
        value.setMinWidth(Label.USE_PREF_SIZE);
        Label total = new Label();
        total.getStyleClass().add("pc-dl-src-total");
        total.setMinWidth(74);
        total.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        HBox row = new HBox(8, tag, name, state, value, total);
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        row.getStyleClass().addAll("pc-dl-src-row", "pc-dl-src-idle");
        // seen starts at 0 and rate at 0.0, so expireSources leaves a fresh mirror row alone until
        // a speed event sets a rate.
        Source source = new Source(row, name, state, value, total, new long[1], new double[1], permanent);
        sourceRows.put(key, source);
        return source;
    }

    /**
     * Постоянные строки всех зеркал списка.
     */
    private void syncMirrors() {
        for (PcDownloadMirror m : PcDownloadEvents.mirrors()) {
            // Hosts that leave the mirror list keep their entry in sourceRows, but layoutSources
            // only places hosts that are still listed.
            Source s = sourceRow(MIRROR_KEY + m.host(), "mirrors", true);
            s.name.setText(m.host());
            // fail/bad — зеркало помечается как недоступное
            boolean down = m.state().equals("fail")
                    || m.state().equals("bad");
            // Any state other than ok, fail or bad shows the waiting text.
            s.state.setText(switch (m.state()) {
                case "ok" ->
                        PcI18n.f(KEY_PREFIX + "src.state.ok", m.detail());
                case "fail" ->
                        PcI18n.f(KEY_PREFIX + "src.state.fail", reason(m.detail()));
                case "bad" ->
                        PcI18n.f(KEY_PREFIX + "src.state.bad", reason(m.detail()));
                default -> PcI18n.t(KEY_PREFIX + "src.state.wait");
            });
            // Removing before adding keeps the class present at most once and clears it when the
            // mirror recovers.
            s.row.getStyleClass().remove("pc-dl-src-down");
            if (down) s.row.getStyleClass().add("pc-dl-src-down");
        }
        layoutSources();
    }

    /**
     * args: [0]=источник, [1]=скорость, последний — объём.
     */
    private void updateSource(PcDownloadEvent e) {
        // A speed event needs at least the source and the speed.
        if (e.args().length < 2) return;
        boolean aggregate = e.code().equals("p2p.peers.speed")
                || e.code().equals("p2p.upload.speed");
        // сводные коды — одна строка на код, иначе по строке на источник
        Source s = sourceRow(e.code() + (aggregate ? "" : "|" + e.args()[0]), e.module(), false);
        // The upload class is what layoutSources uses to sort this row last.
        if (e.code().equals("p2p.upload.speed") && !s.row.getStyleClass().contains("pc-dl-src-upload"))
            s.row.getStyleClass().add("pc-dl-src-upload");
        s.name.setText(sourceName(e.code(), e.args()[0]));
        s.speed.setText(PcI18n.f(KEY_PREFIX + "src.speed", e.args()[1]));
        s.total.setText(PcI18n.f(KEY_PREFIX + "src.total", e.args()[e.args().length - 1]));
        // Timestamp read by expireSources for the 3500 ms TTL.
        s.seen[0] = System.currentTimeMillis();
        try {
            // An unparsable speed still shows as raw text but ranks as 0 when sorting.
            s.rate[0] = Double.parseDouble(e.args()[1]);
        } catch (NumberFormatException ex) {
            s.rate[0] = 0;
        }
        s.row.getStyleClass().remove("pc-dl-src-idle");
        layoutSources();
    }

    /**
     * Uses a per-code template with {0} for the source; without one, the source string is shown as
     * is.
     */
    private static String sourceName(String code, String host) {
        String key = KEY_PREFIX + "src." + code;
        String fmt = PcI18n.t(key);
        return fmt.equals(key) ? host : fmt.replace("{0}", host);
    }

    /**
     * Источники без событий дольше TTL удаляются; зеркала остаются и
     * сбрасываются в 0.0.
     */
    private void expireSources() {
        if (sourceRows.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Temporary rows with no event for more than 3500 ms are removed; removeIf on the values
        // view removes them from the map.
        boolean removed = sourceRows.values().removeIf(s -> !s.permanent && now - s.seen[0] > SOURCE_TTL_MS);
        for (Source s : sourceRows.values()) {
            // A mirror resets to 0.0 and idle once its speed goes stale; the rate check stops this
            // from repeating on every tick.
            if (s.permanent && s.rate[0] > 0 && now - s.seen[0] > SOURCE_TTL_MS) {
                s.rate[0] = 0;
                s.speed.setText(PcI18n.f(KEY_PREFIX + "src.speed", "0.0"));
                if (!s.row.getStyleClass().contains("pc-dl-src-idle"))
                    s.row.getStyleClass().add("pc-dl-src-idle");
            }
        }
        // A mirror reset does not change the order, so the list is rebuilt only after removals.
        if (removed) layoutSources();
    }

    /**
     * Перекладывает видимые строки в фикс. порядке: зеркала в порядке списка,
     * потом остальные источники по скорости, не больше MAX_SOURCES.
     */
    private void layoutSources() {
        // Builds the order as mirrors in the store's current list order, then at most MAX_SOURCES
        // temporary rows.
        java.util.List<HBox> ordered = new java.util.ArrayList<>();
        for (PcDownloadMirror m : PcDownloadEvents.mirrors()) {
            Source s = sourceRows.get(MIRROR_KEY + m.host());
            if (s != null) ordered.add(s.row);
        }
        java.util.List<Source> peers = new java.util.ArrayList<>();
        for (Source s : sourceRows.values()) if (!s.permanent) peers.add(s);
        // отдача (upload) всегда внизу, остальные — по скорости
        peers.sort((a, b) -> {
            boolean au = a.row.getStyleClass().contains("pc-dl-src-upload");
            // Upload rows go after all others, and each group is sorted by descending rate; rates
            // 5.0 and 1.2 plus an upload at 9.0 give 5.0, 1.2, upload.
            if (au != b.row.getStyleClass().contains("pc-dl-src-upload")) return au ? 1 : -1;
            return Double.compare(b.rate[0], a.rate[0]);
        });
        int limit = MAX_SOURCES;
        for (Source s : peers) {
            // The limit counts upload rows too, so with four faster sources the upload row is the
            // one left out.
            if (limit-- <= 0) break;
            ordered.add(s.row);
        }
        // The children are replaced only when the order actually differs, which avoids relayout on
        // every speed event.
        if (!sources.getChildren().equals(ordered)) sources.getChildren().setAll(ordered);
        boolean visible = !ordered.isEmpty();
        sourcesBox.setVisible(visible);
        sourcesBox.setManaged(visible);
    }

    static String text(String code, String[] args) {
        String key = KEY_PREFIX + code;
        String fmt = PcI18n.t(key);
        // Without a template, the code is shown with its arguments; code c with args a, b gives
        // "c: a, b".
        if (fmt.equals(key)) return args.length == 0 ? code : code + ": " + String.join(", ", args);
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            // {n} — сырое значение, {n:s} — мс в секунды, {n:r} — категория ошибки i18n,
            // {n:m} — мс в минуты
            fmt = fmt.replace("{" + i + "}", a).replace("{" + i + ":s}", seconds(a))
                    .replace("{" + i + ":m}", minutes(a)).replace("{" + i + ":r}", reason(a));
        }
        return fmt;
    }

    private static String seconds(String millis) {
        try {
            // Locale.ROOT keeps a dot separator, so "1500" gives "1.5"; non-numeric input is
            // returned unchanged.
            return String.format(java.util.Locale.ROOT, "%.1f", Long.parseLong(millis.trim()) / 1000.0);
        } catch (NumberFormatException e) {
            return millis;
        }
    }

    private static String minutes(String millis) {
        try {
            // Rounded to whole minutes with a floor of 1, so "20000" gives 1 and "90000" gives 2.
            return String.valueOf(Math.max(1L, Math.round(Long.parseLong(millis.trim()) / 60000.0)));
        } catch (NumberFormatException e) {
            return millis;
        }
    }

    /**
     * "http_404" → "HTTP 404", "Connection reset" (exception message) — как есть.
     */
    private static String reason(String cat) {
        // The http_ prefix is handled before any i18n lookup; other categories use the key
        // reason.<cat> and fall back to the raw text.
        if (cat.startsWith("http_")) return "HTTP " + cat.substring(5);
        String key = KEY_PREFIX + "reason." + cat;
        String fmt = PcI18n.t(key);
        return fmt.equals(key) ? cat : fmt;
    }

    private void addRow(long time, String module, String message) {
        Label ts = new Label(TIME.format(Instant.ofEpochMilli(time)));
        ts.getStyleClass().add("pc-dl-time");
        ts.setMinWidth(Label.USE_PREF_SIZE);
        Label tag = new Label(tag(module));
        // An empty module is styled as launcher.
        tag.getStyleClass().addAll("pc-dl-tag", "pc-dl-tag-" + (module.isEmpty() ? "launcher" : module));
        tag.setMinWidth(Label.USE_PREF_SIZE);
        Label text = new Label(message);
        text.getStyleClass().add("pc-dl-text");
        text.setWrapText(true);
        text.setMinHeight(Label.USE_PREF_SIZE);
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox line = new HBox(8, ts, tag, text);
        line.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        line.getStyleClass().add("pc-dl-row");
        rows.getChildren().add(line);
        // The oldest rows are removed in a single range call, keeping the newest MAX_ROWS.
        if (rows.getChildren().size() > MAX_ROWS)
            rows.getChildren().remove(0, rows.getChildren().size() - MAX_ROWS);
        empty.setVisible(false);
    }

    private static String tag(String module) {
        // An empty module looks up the launcher tag; if no tag key exists, the module string
        // itself is shown, so an empty module then gets an empty tag.
        String key = KEY_PREFIX + "tag." + (module.isEmpty() ? "launcher" : module);
        String fmt = PcI18n.t(key);
        return fmt.equals(key) ? module : fmt;
    }

// строка-источник; seen и rate — изменяемые ячейки (время последнего события, скорость)
    private static final class Source {
        final HBox row;
        final Label name;
        final Label state;
        final Label speed;
        final Label total;
        /**
         * One-element arrays let the fields stay final while updateSource and expireSources change
         * their contents.
         */
        final long[] seen;
        final double[] rate;
        final boolean permanent;

        Source(HBox row, Label name, Label state, Label speed, Label total, long[] seen, double[] rate, boolean permanent) {
            this.row = row;
            this.name = name;
            this.state = state;
            this.speed = speed;
            this.total = total;
            this.seen = seen;
            this.rate = rate;
            this.permanent = permanent;
        }
    }
}
