/*
 * Renders an interactive tile map inside a rounded JavaFX pane: load() fetches a server
 * configuration, applyConfiguration turns it into worlds and map types, and selectWorld/setType
 * fix the current projection. start() runs an AnimationTimer whose tick() animates zoom and
 * inertia and redraws the Canvas only when the shared dirty flag is set, plus a Timeline that
 * polls player positions. Network replies are parsed in HttpClient callbacks and published on the
 * FX thread through Platform.runLater, and are dropped if the world changed meanwhile. The view is
 * a centre (cx, cy) in map units and a scale k in pixels per unit, converted through the current
 * type's matrix.
 */
package pro.gravit.launcher.gui.pc;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Встроенная интерактивная карта Dynmap.
///
/// Тайлы, метки, области и игроки рисуются на `Canvas`; матрицы и типы карт — из
/// `up/configuration`, игроки пуллятся из `up/world`, метки и области — из
/// `_markers_/marker_<world>.json`. Панорама перетаскиванием с инерцией, плавный зум к точке,
/// уровни детализации `z_`…. Сеть — только JDK (`HttpClient`).
public class PcDynmap extends StackPane {
    private static final Logger logger = LoggerFactory.getLogger(PcDynmap.class);

    /**
     * Side of one tile image in screen pixels at scale 1, and in map units at level 0; at level z
     * one tile file spans TILE << z map units.
     */
    private static final int TILE = 128;
    /**
     * Upper bound on cached tile images; the access-ordered cache below drops and cancels the
     * least recently read one once its size passes this.
     */
    private static final int CACHE_MAX = 320;
    /**
     * Painted over the whole canvas at the start of every frame, so it shows wherever no tile or
     * fallback could be drawn.
     */
    private static final Color BG = Color.web("#111419");

    /// Тип карты мира (Dynmap `world.maps[j]`): матрица `worldtomap`.
    public record MapType(String name, String title, String prefix, int zoomOut, int zoomIn,
                          double[] m, String fmt) {}

    /**
     * The centre is in world coordinates, and its cy also serves as the fixed height for
     * projecting area points and for inverting the projection in toWorld; maps is never empty,
     * because applyConfiguration skips worlds without usable map types.
     */
    public record World(String name, String title, double cx, double cy, double cz,
                        List<MapType> maps) {}

    /**
     * Position in world coordinates; an empty world name makes drawPlayers show the entry on
     * whichever world is current.
     */
    record Player(String name, String world, double x, double y, double z) {}

    /**
     * Position in world coordinates, with the label already stripped of HTML tags by loadMarkers.
     */
    record Marker(String label, double x, double y, double z) {}

    /// Область Dynmap: полигон в мировых X/Z (`x[]`,`z[]`, ≥2 точки) + цвета обводки/заливки из
    /// `_markers_/marker_<world>.json` (`color`/`opacity`, `fillcolor`/`fillopacity`, web-hex).
    record Area(String label, double[] xs, double[] zs, Color fill, Color line) {}

    /**
     * One client serves configuration, update and marker requests; tile images are fetched by
     * JavaFX Image instead.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Receives the normalised base URL when the user asks to open the map externally.
     */
    private final Consumer<String> openInBrowser;

    private String base; // URL с завершающим `/`
    private final List<World> worlds = new ArrayList<>();
    /**
     * Current world and map type; both are null until a configuration has been applied, and most
     * drawing and input paths return early while type is null.
     */
    private World world;
    private MapType type;
    /**
     * Combined with the type's zoomOut in setType to give the initial scale.
     */
    private int defaultZoom;
    /**
     * Poll period in milliseconds from the configuration; start() never polls faster than every
     * 3000 ms.
     */
    private int updateRate = 3000;

    // Пулл-стейт (свой для каждого мира; при смене мира сбрасывается).
    private volatile List<Player> players = List.of();
    private volatile List<Marker> markers = List.of();
    private volatile List<Area> areas = List.of();
    /**
     * Server game time in ticks from the last poll, -1 while unknown.
     */
    private long serverTime = -1L;
    /**
     * Appended to the update URL; selectWorld resets it to 0.
     */
    private long lastUpdateTs;

    // Вид: центр в единицах карты и масштаб k (пикселей на единицу карты).
    private double cx;
    private double cy;
    /**
     * Current scale and the scale a zoom animation eases toward; setType and zoomAt keep both
     * inside clampK's range.
     */
    private double k = 1;
    private double targetK = 1;
    private double anchorSx; // зум-точка, прилипшая к экранной позиции за время анимации
    private double anchorSy;
    /**
     * True while tick() is still easing k toward targetK.
     */
    private boolean zooming;
    private double vx; // инерция панорамы, пикселей/кадр
    private double vy;
    /**
     * Last drag sample position, with the time in nanoseconds below; the gap to the next sample
     * gives the fling velocity, and the gap to release decides whether the fling is kept.
     */
    private double lastDragX, lastDragY;
    private long lastDragTime;
    private boolean dragging;
    /**
     * Set by anything that changes what the canvas shows, including image load listeners; tick()
     * clears it and redraws at most once per frame.
     */
    private boolean dirty = true;
    /**
     * Guards start() so a second call adds no second poll timeline.
     */
    private boolean running;
    /**
     * Last pointer position on the map pane; -1 marks the pointer as outside, which makes the
     * coordinate chip show dashes.
     */
    private double mouseX = -1, mouseY = -1;

    /**
     * Keyed by full tile URL; the access-order flag makes iteration run from least to most
     * recently read, which both eviction here and trimming in stop() rely on. Every read and write
     * synchronizes on the map itself.
     */
    private final Map<String, Image> cache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            // Cancelling stops the background load of an image that is being discarded.
            if (size() > CACHE_MAX) { eldest.getValue().cancel(); return true; }
            return false;
        }
    };

    private final Canvas canvas = new Canvas();
    private final AnimationTimer timer;
    /**
     * Recreated on every start() and stopped in stop().
     */
    private Timeline poll;

    // UI.
    private final Button worldBtn = new Button();
    private final Label worldName = new Label("—");
    private final HBox typeSeg = new HBox();
    private final Label coords = new Label("X —  Z —");
    private final Label playersLbl = new Label("0");
    private final Label clockLbl = new Label("--:--");
    /**
     * Centred box holding the spinner, message and retry button; buildStatus keeps the spinner in
     * its user data.
     */
    private final VBox status = new VBox(8);
    private final Label statusText = new Label();
    private final Button retry = new Button();

    /**
     * Builds the layered view at once but starts no network work; load() must be called with a
     * base URL, after which start() and stop() control the timer and polling.
     */
    public PcDynmap(Consumer<String> openInBrowser) {
        this.openInBrowser = openInBrowser;
        getStyleClass().add("pc-dynmap");
        // The clip follows the pane size, cutting canvas and overlays to rounded corners.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(32); clip.setArcHeight(32);
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);

        // Фон под канвасом (оформление из CSS).
        Region bg = new Region();
        bg.getStyleClass().add("pc-dynmap-bg");

        // The canvas size follows its host pane, and any resize marks the frame dirty so the
        // visible tile range is recomputed.
        MapPane canvasHost = new MapPane(canvas);
        canvas.widthProperty().bind(canvasHost.widthProperty());
        canvas.heightProperty().bind(canvasHost.heightProperty());
        canvas.widthProperty().addListener((a, b, c) -> dirty = true);
        canvas.heightProperty().addListener((a, b, c) -> dirty = true);

        // Stacking order from bottom to top: background, map canvas, controls overlay, status box.
        getChildren().addAll(bg, canvasHost, buildOverlay(), buildStatus());
        initMouse(canvasHost);

        // Runs on every JavaFX pulse while started; all per-frame work is in tick().
        timer = new AnimationTimer() {
            @Override public void handle(long now) { tick(); }
        };
    }

    // ───────────────────────────────── загрузка ─────────────────────────────────

    /// Загрузить/перезагрузить конфигурацию с `<baseUrl>/up/configuration`.
    public void load(String baseUrl) {
        String norm = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        if (norm.equals(this.base) && !worlds.isEmpty()) {
            // Тот же адрес уже загружен — только перезапускаем таймер (start() идемпотентен).
            start();
            return;
        }
        // A new address drops worlds, the selection, cached tiles (cancelling their loads) and
        // per-world data before the fetch, so nothing from the previous server is drawn.
        this.base = norm;
        worlds.clear(); world = null; type = null;
        synchronized (cache) { cache.values().forEach(Image::cancel); cache.clear(); }
        players = List.of(); markers = List.of(); areas = List.of();
        showStatus(PcI18n.t("runtime.pc.map.loading"), true, false);
        get(base + "up/configuration").thenAccept(body -> Platform.runLater(() -> {
            try {
                applyConfiguration(PcJson.parse(body));
                hideStatus();
                start();
            } catch (Exception e) {
                logger.error("Dynmap configuration", e);
                showStatus(PcI18n.t("runtime.pc.map.settingsError"), false, true);
            }
        })).exceptionally(e -> {
            logger.warn("Dynmap unavailable: {}", e.toString());
            Platform.runLater(() -> showStatus(PcI18n.t("runtime.pc.map.unavailable"), false, true));
            return null;
        });
    }

    /**
     * Does nothing until a world is selected or while already running. It polls once immediately
     * and then every max(3000, updateRate) ms: updaterate 1000 still polls every 3000 ms, 5000
     * every 5000 ms.
     */
    public void start() {
        if (running || world == null) return;
        running = true; dirty = true;
        timer.start();
        int every = Math.max(3000, updateRate);
        poll = new Timeline(new KeyFrame(javafx.util.Duration.millis(every), e -> pollUpdates()));
        poll.setCycleCount(Timeline.INDEFINITE);
        poll.play();
        pollUpdates();
    }

    /**
     * Halts the frame timer and polling but keeps the world, view and remaining tiles, so start()
     * resumes at the same place.
     */
    public void stop() {
        running = false;
        timer.stop();
        if (poll != null) poll.stop();
        // Обрезаем кэш до 96 тайлов, отменяя самые давние.
        synchronized (cache) {
            // Iteration starts at the least recently read entry, so the 96 most recently read
            // tiles survive.
            if (cache.size() > 96) {
                var it = cache.entrySet().iterator();
                while (cache.size() > 96 && it.hasNext()) {
                    it.next().getValue().cancel();
                    it.remove();
                }
            }
        }
    }

    /**
     * Builds the world list in configuration order, skipping map types whose worldtomap has fewer
     * than 9 numbers and worlds left with no map types, then selects the default world and map
     * with a fresh view. It appends to worlds, which load() has just cleared.
     */
    private void applyConfiguration(Object cfg) {
        defaultZoom = (int) PcJson.num(cfg, "defaultzoom", 0);
        updateRate = (int) PcJson.num(cfg, "updaterate", 3000);
        String defWorld = PcJson.str(cfg, "defaultworld", "world");
        String defMap = PcJson.str(cfg, "defaultmap", "flat");
        for (Object w : PcJson.arr(cfg, "worlds")) {
            List<MapType> maps = new ArrayList<>();
            for (Object mo : PcJson.arr(w, "maps")) {
                List<Object> tm = PcJson.arr(mo, "worldtomap");
                if (tm.size() < 9) continue;
                double[] m = new double[9];
                // Only entries 0–5 are read later, by toMap and toWorld: two rows mapping world x,
                // height and z to map x and map y.
                for (int i = 0; i < 9; i++) m[i] = (double) tm.get(i);
                maps.add(new MapType(PcJson.str(mo, "name", "flat"), PcJson.str(mo, "title", ""),
                        PcJson.str(mo, "prefix", "flat"), (int) PcJson.num(mo, "mapzoomout", 5),
                        (int) PcJson.num(mo, "mapzoomin", 1), m, PcJson.str(mo, "image-format", "png")));
            }
            if (maps.isEmpty()) continue;
            Map<String, Object> c = PcJson.obj(w, "center");
            worlds.add(new World(PcJson.str(w, "name", "world"), PcJson.str(w, "title", ""),
                    PcJson.num(c, "x", 0), PcJson.num(c, "y", 64), PcJson.num(c, "z", 0), maps));
        }
        // Мир по умолчанию — первый.
        worlds.sort((a, b) -> Boolean.compare(!a.name().equals(defWorld), !b.name().equals(defWorld)));
        // The sort above moves worlds named defWorld to the front and keeps the others in order,
        // since List.sort is stable; if no world has that name the first listed one is used, and
        // an unknown defMap falls back to that world's first type.
        selectWorld(worlds.stream().filter(w -> w.name().equals(defWorld)).findFirst()
                .orElse(worlds.get(0)), defMap, true);
    }

    /**
     * Makes w current: picks the map type named typeName or else the world's first, refreshes the
     * title and type buttons, clears players, markers and areas, and requests the new world's
     * markers. resetView is passed to setType as its recentre flag.
     */
    private void selectWorld(World w, String typeName, boolean resetView) {
        world = w;
        MapType mt = w.maps().stream().filter(m -> m.name().equals(typeName)).findFirst()
                .orElse(w.maps().get(0));
        worldName.setText(worldTitle(w));
        rebuildTypeSeg();
        setType(mt, resetView);
        lastUpdateTs = 0; players = List.of(); markers = List.of(); areas = List.of();
        loadMarkers();
        // Only a running map polls here; a stopped one gets the new world's players on the next
        // start().
        if (running) pollUpdates();
    }

    /**
     * When the view is kept, the current centre is converted to world x/z with the old matrix and
     * reprojected with the new one at the world's centre height, so the same place stays in the
     * middle. Otherwise the view jumps to the world centre at scale max(2^(defaultZoom − zoomOut),
     * 0.5): defaultZoom 0 and zoomOut 5 give 2^-5, raised to 0.5.
     */
    private void setType(MapType nt, boolean centerOnWorld) {
        double[] centerW = null;
        if (!centerOnWorld && type != null) centerW = toWorld(cx, cy); // сохранить точку пересчётом
        type = nt;
        if (centerW != null) {
            double[] ce = toMap(centerW[0], world.cy(), centerW[1]);
            cx = ce[0]; cy = ce[1];
        } else {
            double[] cm = toMap(world.cx(), world.cy(), world.cz());
            cx = cm[0]; cy = cm[1];
            k = targetK = clampK(Math.max(Math.pow(2, defaultZoom - nt.zoomOut()), 0.5)); // defaultzoom пишем в k
        }
        // Re-clamping fits a kept scale to the new type, e.g. k 8 becomes 4 on a type with zoomIn
        // 1; since k now equals targetK, a running zoom animation finishes on the next frame.
        k = targetK = clampK(targetK);
        // Marks the segment button whose user data equals the new type's name.
        for (var node : typeSeg.getChildren()) {
            node.getStyleClass().remove("active");
            if (nt.name().equals(node.getUserData())) node.getStyleClass().add("active");
        }
        dirty = true;
    }

    /**
     * Uses the title, or the name when the title is blank, and keeps only the text after the last
     * '/', so "Survival/world_nether" gives "world_nether".
     */
    private static String worldTitle(World w) {
        String t = w.title().isBlank() ? w.name() : w.title();
        int slash = t.lastIndexOf('/');
        return slash >= 0 ? t.substring(slash + 1) : t;
    }

    /**
     * Picks a localised label by name: exactly "flat", any name containing "cave", and "surface"
     * or names containing "end" or "nether" each get a fixed label; other types show their own
     * title or name. The checks run in that order, so "nether_caves" gets the caves label.
     */
    private static String typeTitle(MapType t) {
        String n = t.name().toLowerCase(Locale.ROOT);
        if (n.equals("flat")) return PcI18n.t("runtime.pc.map.style.flat");
        if (n.contains("cave")) return PcI18n.t("runtime.pc.map.style.caves");
        if (n.equals("surface") || n.contains("end") || n.contains("nether"))
            return PcI18n.t("runtime.pc.map.style.surface");
        return t.title().isBlank() ? t.name() : t.title();
    }

    // ───────────────────────────────── сеть ─────────────────────────────────

    private CompletableFuture<String> get(String url) {
        // Asynchronous GET with a 10 s request timeout on top of the client's 8 s connect timeout;
        // the future yields the UTF-8 body, or fails on network errors and on any status of 400 or
        // above.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10)).header("User-Agent", "PolitCubes-Launcher").GET().build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(r -> {
                    if (r.statusCode() >= 400) throw new IllegalStateException("HTTP " + r.statusCode());
                    return r.body();
                });
    }

    /**
     * Fetches the current world's update document and replaces the whole player list. Parsing runs
     * in the response callback, and only the publish step goes to the FX thread. Failures are
     * ignored; the next poll tries again.
     */
    private void pollUpdates() {
        if (world == null || base == null) return;
        // Captured so that a reply for a world the user has since left can be recognised and
        // dropped.
        final String w = world.name();
        get(base + "up/world/" + w + "/" + lastUpdateTs).thenAccept(body -> {
            Object j = PcJson.parse(body);
            List<Player> ps = new ArrayList<>();
            for (Object p : PcJson.arr(j, "players"))
                ps.add(new Player(PcJson.str(p, "name", "?"), PcJson.str(p, "world", ""),
                        PcJson.num(p, "x", 0), PcJson.num(p, "y", 64), PcJson.num(p, "z", 0)));
            // A missing servertime becomes -1, which formatTime shows as "--:--".
            long serverTicks = (long) PcJson.num(j, "servertime", -1);
            Platform.runLater(() -> {
                if (world == null || !world.name().equals(w)) return; // мир уже сменили
                players = ps; serverTime = serverTicks;
                playersLbl.setText(String.valueOf(ps.size()));
                clockLbl.setText(formatTime(serverTicks));
                dirty = true;
            });
        }).exceptionally(e -> null); // сетевые моргания при пулле не страшны
    }

    /**
     * Collects markers and areas from every marker set in the current world's marker file into
     * fresh lists, published together on the FX thread only if the world is unchanged.
     */
    private void loadMarkers() {
        final String w = world.name();
        get(base + "tiles/_markers_/marker_" + w + ".json").thenAccept(body -> {
            Object j = PcJson.parse(body);
            List<Marker> ms = new ArrayList<>();
            List<Area> as = new ArrayList<>();
            for (Object set : PcJson.obj(j, "sets").values()) {
                for (Object m : PcJson.obj(set, "markers").values())
                    ms.add(new Marker(stripHtml(PcJson.str(m, "label", "")),
                            PcJson.num(m, "x", 0), PcJson.num(m, "y", 64), PcJson.num(m, "z", 0)));
                for (Object a : PcJson.obj(set, "areas").values()) {
                    List<Object> xs = PcJson.arr(a, "x"), zs = PcJson.arr(a, "z");
                    // Areas with fewer than two vertices or unequal x and z counts are skipped.
                    if (xs.size() < 2 || xs.size() != zs.size()) continue;
                    double[] ax = new double[xs.size()], az = new double[zs.size()];
                    for (int i = 0; i < ax.length; i++) { ax[i] = (double) xs.get(i); az[i] = (double) zs.get(i); }
                    // Both colours default to the same blue, with fill opacity 0.25 and outline
                    // opacity 0.8 when the file gives none.
                    Color fill = webColor(PcJson.str(a, "fillcolor", "#00a3ff"), PcJson.num(a, "fillopacity", 0.25));
                    Color line = webColor(PcJson.str(a, "color", "#00a3ff"), PcJson.num(a, "opacity", 0.8));
                    as.add(new Area(stripHtml(PcJson.str(a, "label", "")), ax, az, fill, line));
                }
            }
            Platform.runLater(() -> {
                if (world == null || !world.name().equals(w)) return;
                markers = ms; areas = as; dirty = true;
            });
        }).exceptionally(e -> null); // нет маркерного провайдера — карта всё равно жива
    }

    /**
     * Opacity is clamped to 0–1 before parsing; a hex string that fails to parse falls back to RGB
     * 0, 163, 255 with the given opacity.
     */
    private static Color webColor(String hex, double opacity) {
        try { return Color.web(hex, Math.max(0, Math.min(1, opacity))); }
        catch (Exception e) { return Color.rgb(0, 163, 255, opacity); }
    }

    /**
     * Each tag becomes a space and whitespace runs collapse, so "<b>Spawn</b><br>town" gives
     * "Spawn town".
     */
    private static String stripHtml(String s) {
        return s.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /// Игровое время сервера (тики) → `ЧЧ:ММ`.
    private static String formatTime(long ticks) {
        if (ticks < 0) return "--:--";
        // The day position is ticks mod 24000, each 1000 ticks is one hour starting at 06:00, and
        // the remainder scales to minutes: 13500 gives hour (13 + 6) mod 24 = 19 and minute
        // 500·60/1000 = 30, so "19:30", while 18000 gives "00:00".
        long d = ticks % 24000;
        long h = (d / 1000 + 6) % 24;
        long min = (d % 1000) * 60 / 1000;
        return String.format("%02d:%02d", h, min);
    }

    // ───────────────────────────────── проекция ─────────────────────────────────

    /// Мировые (x, h, z) → координаты карты по матрице `worldtomap`.
    private double[] toMap(double wx, double worldH, double wz) {
        // Uses the first two rows of the matrix only, so the result is a 2D map position.
        double[] M = type.m();
        return new double[]{ M[0] * wx + M[1] * worldH + M[2] * wz,
                             M[3] * wx + M[4] * worldH + M[5] * wz };
    }

    /**
     * Inverse of toMap for a point at the world's centre height (64 without a world): subtracts
     * the height term, then solves the remaining 2×2 system for x and z by Cramer's rule. A
     * near-singular matrix yields (0, 0).
     */
    private double[] toWorld(double mx, double my) {
        double[] M = type.m();
        double h = world == null ? 64 : world.cy();
        double a = M[0], b = M[2], c = M[3], d = M[5];
        double ex = mx - M[1] * h, ey = my - M[4] * h;
        double det = a * d - b * c;
        if (Math.abs(det) < 1e-9) return new double[]{0, 0};
        return new double[]{ (ex * d - b * ey) / det, (a * ey - c * ex) / det };
    }

    /**
     * Allowed scale range for the current type runs from 1/2^zoomOut up to 2^(zoomIn + 1); zoomOut
     * 5 and zoomIn 1 give 1/32 to 4. With no type the value passes through unchanged.
     */
    private double clampK(double nk) {
        if (type == null) return nk;
        double minK = 1.0 / (1 << type.zoomOut());
        double maxK = 1 << Math.max(0, type.zoomIn() + 1); // zoomIn (Dynmap-параметр) + 1 уровень
        return Math.max(minK, Math.min(maxK, nk));
    }

    /**
     * The view centre sits at the canvas middle, with k pixels per map unit.
     */
    private double screenX(double mx) { return (mx - cx) * k + canvas.getWidth() / 2.0; }

    /**
     * Screen y grows downward while map y grows upward, hence the sign flip.
     */
    private double screenY(double my) { return -(my - cy) * k + canvas.getHeight() / 2.0; }

    // ───────────────────────────────── ввод ─────────────────────────────────

    private void initMouse(Pane pane) {
        // Мышиные события карты не уходят к родителям.
        pane.addEventHandler(MouseEvent.ANY, e -> e.consume());
        // Only the primary button starts a drag, and pressing cancels any remaining fling.
        pane.setOnMousePressed(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            dragging = true; vx = vy = 0;
            lastDragX = e.getX(); lastDragY = e.getY(); lastDragTime = System.nanoTime();
            pane.setCursor(Cursor.CLOSED_HAND);
        });
        pane.setOnMouseDragged(e -> {
            if (!dragging || type == null) return;
            double dx = e.getX() - lastDragX, dy = e.getY() - lastDragY;
            long now = System.nanoTime();
            // Elapsed time is floored at 1 ms so events within the same millisecond can't divide
            // by zero or give a huge velocity; 8 px in 4 ms gives 32 px per frame.
            double dt = Math.max(1.0, (now - lastDragTime) / 1_000_000.0); // мс
            vx = dx / dt * 16; vy = dy / dt * 16; // пикселей/кадр при 60 fps
            // Dividing by k converts pixel movement into map units, so the map follows the cursor
            // at any zoom.
            cx -= dx / k; cy += dy / k;           // ось Y карты направлена вверх
            lastDragX = e.getX(); lastDragY = e.getY(); lastDragTime = now;
            mouseX = e.getX(); mouseY = e.getY();
            updateCoords();
            dirty = true;
        });
        // Any button release ends the drag.
        pane.setOnMouseReleased(e -> {
            dragging = false;
            pane.setCursor(Cursor.OPEN_HAND);
            // Инерцию глушим, если мышь «замерла» перед отпусканием.
            if ((System.nanoTime() - lastDragTime) / 1e6 > 60) { vx = vy = 0; }
        });
        pane.setOnMouseMoved(e -> {
            mouseX = e.getX(); mouseY = e.getY();
            updateCoords();
        });
        pane.setOnMouseExited(e -> { mouseX = mouseY = -1; updateCoords(); });
        // Each scroll event scales the target by 1.35 or 1/1.35 about the pointer.
        pane.setOnScroll(e -> {
            if (type == null || e.getDeltaY() == 0) return;
            // Величина дельты у разных платформ разная: берём только знак прокрутки.
            zoomAt(e.getDeltaY() > 0 ? 1.35 : 1 / 1.35, e.getX(), e.getY());
        });
        // A primary double-click zooms in twofold about the clicked point.
        pane.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY)
                zoomAt(2, e.getX(), e.getY());
        });
        pane.setCursor(Cursor.OPEN_HAND);
    }

    /// Зум множителем `f` к экранной точке; сама анимация идёт в [tick]. Повторный вызов до
    /// окончания прошлого накапливает `targetK` и перепривязывает точку.
    private void zoomAt(double f, double sx, double sy) {
        // Multiplying targetK rather than k lets quick scroll steps stack; clamping makes zooming
        // past the limits simply stop there.
        targetK = clampK(targetK * f);
        anchorSx = sx; anchorSy = sy; zooming = true;
        dirty = true;
    }

    /// Кадр таймера: ease-out зум к точке, инерция панорамы, перерендер при `dirty`.
    final void tick() {
        // The map point under the anchor is computed with the old k, then k moves 22% of the
        // remaining gap, and the centre is recomputed so the same point stays under the anchor.
        // From k 1 toward 2 that is 1.22, then about 1.39, ending once the gap is under 0.4% of
        // the target.
        if (zooming) {
            double mx = cx + (anchorSx - canvas.getWidth() / 2.0) / k, my = cy - (anchorSy - canvas.getHeight() / 2.0) / k;
            k += (targetK - k) * 0.22;
            if (Math.abs(k - targetK) / targetK < 0.004) { k = targetK; zooming = false; }
            // Возвращаем «прилипшую» к курсору точку в наши координаты (центр пересчитан).
            cx = mx - (anchorSx - canvas.getWidth() / 2.0) / k;
            cy = my + (anchorSy - canvas.getHeight() / 2.0) / k;
            updateCoords();
            dirty = true;
        }
        // The fling runs only after release; each frame moves by the velocity and keeps 90% of it,
        // stopping below 0.05 px per frame, so a 32 px/frame fling travels roughly 320 px in
        // total.
        if (!dragging && (Math.abs(vx) > 0.05 || Math.abs(vy) > 0.05)) {
            cx -= vx / k; cy += vy / k;
            vx *= 0.9; vy *= 0.9;
            dirty = true;
        }
        // Redraws at most once per frame, and only when something changed.
        if (dirty) { dirty = false; render(); }
    }

    private void updateCoords() {
        // Shows dashes without a type or with the pointer outside; otherwise it inverts the screen
        // mapping at the pointer, converts to world x/z and rounds.
        if (type == null || mouseX < 0) { coords.setText("X —  Z —"); return; }
        double[] w = toWorld(cx + (mouseX - canvas.getWidth() / 2.0) / k,
                cy - (mouseY - canvas.getHeight() / 2.0) / k);
        coords.setText("X " + Math.round(w[0]) + "   Z " + Math.round(w[1]));
    }

    // ───────────────────────────────── render ─────────────────────────────────

    private void render() {
        // Draws back to front: background, the tile grid for the visible rectangle, then areas,
        // markers and players.
        GraphicsContext g = canvas.getGraphicsContext2D();
        double w = canvas.getWidth(), h = canvas.getHeight();
        g.setFill(BG);
        g.fillRect(0, 0, w, h);
        if (type == null || w <= 0 || h <= 0) return;

        // Уровень z_: чем мельче масштаб, тем грубее тайлы.
        g.setImageSmoothing(k < 1.5);
        int zoomOut = type.zoomOut();
        // Level z is floor(log2(1/k)) clamped to 0…zoomOut: k of 1 or more uses level 0, k 0.3
        // gives 1.74 so level 1, k 0.25 gives level 2. The 1e-6 keeps exact powers of two from
        // landing one level too fine through rounding.
        int z = Math.max(0, Math.min(zoomOut, (int) Math.floor(Math.log(1 / k) / Math.log(2) + 1e-6)));
        // At level z each tile covers G×G level-0 cells, and its indices are multiples of G.
        int G = 1 << z;
        // Visible map rectangle, then the range of level-0 tile indices it touches.
        double minBx = cx - w / (2 * k), maxBx = cx + w / (2 * k);
        double minBy = cy - h / (2 * k), maxBy = cy + h / (2 * k);
        int minTx = (int) Math.floor(minBx / TILE), maxTx = (int) Math.floor(maxBx / TILE);
        int minTy = (int) Math.floor(minBy / TILE), maxTy = (int) Math.floor(maxBy / TILE);
        // Columns are snapped down and rows up to multiples of G: with G 4, row -5 becomes -4 and
        // row 5 becomes 8. drawFallback snaps parent tiles the same way.
        int ax0 = Math.floorDiv(minTx, G) * G;
        int ay0 = ceilDiv(minTy, G) * G;
        int ay1 = ceilDiv(maxTy, G) * G;
        // On-screen side of one tile at this level; drawing it half a pixel larger covers hairline
        // gaps between neighbours at fractional positions.
        double drawW = TILE * G * k;

        for (int ay = ay1; ay >= ay0; ay -= G) { // строки тайлов сверху вниз по экрану
            // A tile's top edge lies at map y (ay + 1)·TILE.
            double sy = screenY((ay + 1) * TILE);
            for (int ax = ax0; ax <= maxTx; ax += G) {
                double sx = screenX(ax * TILE);
                // A missing tile starts loading here; until it is ready, a coarser cached tile is
                // stretched in its place.
                Image img = tile(z, ax, ay, true);
                if (img != null) g.drawImage(img, sx, sy, drawW + 0.5, drawW + 0.5);
                else drawFallback(g, z, ax, ay, sx, sy, drawW, zoomOut);
            }
        }

        drawAreas(g);
        drawMarkers(g);
        drawPlayers(g);
    }

    /**
     * Integer division rounded up, also for negatives: ceilDiv(5, 4) is 2 and ceilDiv(-5, 4) is
     * -1.
     */
    private static int ceilDiv(int a, int b) {
        return -Math.floorDiv(-a, b);
    }

    /// Пока тайл не загружен, рисуем вырезку из уже загруженного тайла более грубого уровня
    /// (до 4 уровней вверх).
    private void drawFallback(GraphicsContext g, int z, int ax, int ay, double sx, double sy,
                              double drawW, int zoomOut) {
        // Tries levels z+1 up to z+4, never beyond zoomOut, without starting loads, and draws the
        // matching sub-square of the first cached parent. For z 0 and tile (3, 5), the level-1
        // parent is (2, 6) and the source is a 64×64 square at (64, 64) in its image.
        int G = 1 << z;
        for (int zfb = z + 1; zfb <= Math.min(zoomOut, z + 4); zfb++) {
            int gfb = 1 << zfb;
            int pax = Math.floorDiv(ax, gfb) * gfb;
            int pay = ceilDiv(ay, gfb) * gfb;
            Image p = tile(zfb, pax, pay, false);
            if (p != null) {
                double sub = TILE * G;
                double u = sub / gfb;
                g.drawImage(p, (ax - pax) / (double) gfb * TILE, (pay - ay) / (double) gfb * TILE,
                        u, u, sx, sy, drawW + .5, drawW + .5);
                return;
            }
        }
    }

    /**
     * The level prefix is z letters 'z' plus '_' (none at level 0), and the folder is named by the
     * indices shifted right by 5, i.e. floor-divided by 32; level 2, tile (4, -8), prefix "flat"
     * gives tiles/<world>/flat/0_-1/zz_4_-8.<fmt>.
     */
    private Image tile(int z, int ax, int ay, boolean load) {
        String zpart = z == 0 ? "" : "z".repeat(z) + "_";
        String axp = String.valueOf(ax >> 5), ayp = String.valueOf(ay >> 5);
        String url = base + "tiles/" + world.name() + "/" + type.prefix() + "/" + axp + "_" + ayp
                + "/" + zpart + ax + "_" + ay + "." + type.fmt();
        Image img;
        synchronized (cache) {
            img = cache.get(url);
            if (img == null) {
                // With load false an uncached tile is not requested.
                if (!load) return null;
                // Loads in the background; the listeners mark the frame dirty once the image
                // finishes or fails, so the next tick redraws with it.
                img = new Image(url, true);
                cache.put(url, img);
                img.progressProperty().addListener((ob, o, n) -> { if (n.doubleValue() >= 1) dirty = true; });
                img.errorProperty().addListener((ob, o, n) -> dirty = true); // 404-тайл не висит чёрным
            }
        }
        // Only a fully loaded, error-free image with a width is returned; a failed tile stays
        // cached and keeps counting as absent, so it is not requested again until evicted.
        if (img.isError() || img.getProgress() < 1 || img.getWidth() <= 0) return null;
        return img;
    }

    /**
     * Each vertex is projected at the world's centre height, since areas carry only x/z; every
     * polygon is filled and then outlined with a 1.5 px line.
     */
    private void drawAreas(GraphicsContext g) {
        if (areas.isEmpty()) return;
        g.setLineWidth(1.5);
        for (Area a : areas) {
            int n = a.xs().length;
            double[] sxs = new double[n], sys = new double[n];
            for (int i = 0; i < n; i++) {
                double[] mp = toMap(a.xs()[i], world.cy(), a.zs()[i]);
                sxs[i] = screenX(mp[0]); sys[i] = screenY(mp[1]);
            }
            g.setFill(a.fill());
            g.fillPolygon(sxs, sys, n);
            g.setStroke(a.line());
            g.strokePolygon(sxs, sys, n);
        }
    }

    /**
     * Markers more than 50 px outside the canvas are skipped; each is a 12 px white diamond with a
     * dark centre dot and, if labelled, a pill 14 px above.
     */
    private void drawMarkers(GraphicsContext g) {
        for (Marker m : markers) {
            double[] mp = toMap(m.x(), m.y(), m.z());
            double sx = screenX(mp[0]), sy = screenY(mp[1]);
            if (sx < -50 || sy < -50 || sx > canvas.getWidth() + 50 || sy > canvas.getHeight() + 50) continue;
            g.setFill(Color.web("#ffffff", 0.95)); // белый маркер: и тёмный, и светлый тайл читаются
            g.fillPolygon(new double[]{sx, sx + 6, sx, sx - 6}, new double[]{sy - 6, sy, sy + 6, sy}, 4);
            g.setFill(Color.web("#15181d"));
            g.fillOval(sx - 2, sy - 2, 4, 4);
            if (!m.label().isBlank())
                pill(g, m.label(), sx, sy - 14, Color.web("#1e2126", 0.92), Color.WHITE);
        }
    }

    /**
     * Players are drawn without off-screen culling, as a translucent halo, a white ring and a
     * coloured dot, with a name pill 18 px above.
     */
    private void drawPlayers(GraphicsContext g) {
        if (world == null) return;
        final String w = world.name();
        // Цвет метки игрока зависит от темы.
        Color c = PcTheme.MODERN.equals(PcTheme.current()) ? Color.web("#da7a22") : Color.web("#007fc7");
        for (Player p : players) {
            if (!p.world().isEmpty() && !p.world().equals(w)) continue;
            double[] mp = toMap(p.x(), p.y(), p.z());
            double sx = screenX(mp[0]), sy = screenY(mp[1]);
            g.setFill(c.deriveColor(0, 1, 1, 0.25));
            g.fillOval(sx - 10, sy - 10, 20, 20);
            g.setFill(Color.WHITE);
            g.fillOval(sx - 5.5, sy - 5.5, 11, 11);
            g.setFill(c);
            g.fillOval(sx - 4, sy - 4, 8, 8);
            pill(g, p.name(), sx, sy - 18, Color.web("#1e2126", 0.92), Color.WHITE);
        }
    }

    /// Подпись-«таблетка» с текстом, отцентрованным по точке.
    private void pill(GraphicsContext g, String text, double sx, double sy, Color bg, Color fg) {
        g.setFont(LABEL_FONT);
        // Width is estimated from the character count rather than measured: "Steve" gives 5·5.6 +
        // 14 = 42 px.
        double tw = text.length() * 5.6 + 14;
        g.setFill(bg);
        g.fillRoundRect(sx - tw / 2, sy - 9, tw, 18, 9, 9);
        g.setFill(fg);
        g.setTextAlign(TextAlignment.CENTER);
        g.setTextBaseline(VPos.CENTER);
        g.fillText(text, sx, sy);
    }

    private static final Font LABEL_FONT = Font.font("Rubik Medium", 10);

    // ───────────────────────────────── оверлей ─────────────────────────────────

    private AnchorPane buildOverlay() {
        AnchorPane overlay = new AnchorPane();
        // Clicks on empty parts of the overlay pass through to the map pane; only its controls
        // catch events.
        overlay.setPickOnBounds(false);

        // Хедер: выбор мира + сегмент типов карты.
        worldBtn.getStyleClass().addAll("pc-map-chip", "pc-map-world");
        HBox wb = new HBox(7, new PcIcon("globe", 13), worldName, new PcIcon("chevron", 11));
        wb.setAlignment(Pos.CENTER_LEFT);
        worldBtn.setGraphic(wb);
        worldBtn.setOnAction(e -> showWorldMenu());
        typeSeg.getStyleClass().addAll("pc-seg", "pc-map-seg");
        HBox header = new HBox(8, worldBtn, typeSeg);
        header.setAlignment(Pos.CENTER_LEFT);
        AnchorPane.setTopAnchor(header, 13d);
        AnchorPane.setLeftAnchor(header, 13d);

        // Правый стек зума + home.
        Button zin = mapButton("plus", PcI18n.t("runtime.pc.map.zoomIn"));
        // Both buttons zoom about the canvas centre through the same animated path as scrolling.
        zin.setOnAction(e -> zoomAt(2, canvas.getWidth() / 2, canvas.getHeight() / 2));
        Button zout = mapButton("minus", PcI18n.t("runtime.pc.map.zoomOut"));
        zout.setOnAction(e -> zoomAt(0.5, canvas.getWidth() / 2, canvas.getHeight() / 2));
        Button home = mapButton("home", PcI18n.t("runtime.pc.map.toWorldCentre"));
        home.setOnAction(e -> flyHome());
        VBox controls = new VBox(5, zin, zout, home);
        controls.getStyleClass().add("pc-map-stack");
        AnchorPane.setTopAnchor(controls, 13d);
        AnchorPane.setRightAnchor(controls, 13d);

        // Бейджи координат/онлайна/времени — снизу слева.
        HBox chips = new HBox(6, chip("map", coords), chip("users", playersLbl), chip("clock", clockLbl));
        chips.setAlignment(Pos.CENTER_LEFT);
        coords.setMinWidth(104);
        AnchorPane.setBottomAnchor(chips, 13d);
        AnchorPane.setLeftAnchor(chips, 13d);

        // Открыть карту в браузере — снизу справа.
        Button open = new Button(PcI18n.t("runtime.pc.common.openInBrowser"));
        open.getStyleClass().add("pc-map-chip");
        open.setGraphic(new PcIcon("external", 12));
        // Does nothing before the first load().
        open.setOnAction(e -> { if (base != null) openInBrowser.accept(base); });
        AnchorPane.setBottomAnchor(open, 13d);
        AnchorPane.setRightAnchor(open, 13d);

        overlay.getChildren().addAll(header, controls, chips, open);
        return overlay;
    }

    /// Кнопка карты с иконкой и подсказкой.
    private Button mapButton(String icon, String tip) {
        Button b = new Button();
        b.getStyleClass().add("pc-map-btn");
        b.setGraphic(new PcIcon(icon, 14));
        b.setTooltip(new Tooltip(tip));
        return b;
    }

    private HBox chip(String icon, Label text) {
        text.getStyleClass().add("pc-map-chip-text");
        HBox b = new HBox(6, new PcIcon(icon, 12), text);
        b.setAlignment(Pos.CENTER_LEFT);
        b.getStyleClass().add("pc-map-chip");
        return b;
    }

    /**
     * Creates one segment button per map type of the current world, with the type name as user
     * data so setType can mark the active one; the bar is hidden and takes no space when a world
     * has a single type.
     */
    private void rebuildTypeSeg() {
        typeSeg.getChildren().clear();
        if (world == null) return;
        for (MapType mt : world.maps()) {
            Button b = new Button(typeTitle(mt));
            b.getStyleClass().add("pc-seg-btn");
            b.setUserData(mt.name());
            // Clicking the active type does nothing; any other type switches while keeping the
            // centred world point.
            b.setOnAction(e -> { if (type != mt) setType(mt, false); });
            typeSeg.getChildren().add(b);
        }
        typeSeg.setVisible(world.maps().size() > 1);
        typeSeg.setManaged(world.maps().size() > 1);
    }

    /**
     * Selecting a world keeps the current type name if that world has one, otherwise selectWorld
     * falls back to its first type; the view is always reset.
     */
    private void showWorldMenu() {
        if (worlds.isEmpty()) return;
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("pc-map-menu");
        for (World w : worlds) {
            MenuItem it = new MenuItem(worldTitle(w));
            if (w == world) it.getStyleClass().add("active");
            it.setOnAction(e -> selectWorld(w, type == null ? "flat" : type.name(), true));
            menu.getItems().add(it);
        }
        menu.show(worldBtn, Side.BOTTOM, 0, 6);
    }

    /**
     * Moves the centre to the world centre over 728 ms on an ease-out curve, leaving the scale
     * unchanged; the fling is cancelled first so inertia can't pull the view away during the
     * flight.
     */
    private void flyHome() {
        if (world == null || type == null) return;
        double[] home = toMap(world.cx(), world.cy(), world.cz()); // куда
        double startX = cx, startY = cy;
        DoubleProperty p = new SimpleDoubleProperty(0);
        p.addListener((ob, o, n) -> {
            double t = n.doubleValue();
            cx = startX + (home[0] - startX) * t;
            cy = startY + (home[1] - startY) * t;
            dirty = true;
        });
        vx = vy = 0;
        new Timeline(new KeyFrame(javafx.util.Duration.millis(728),
                new KeyValue(p, 1, PcAnim.EASE_OUT))).play();
    }

    // ───────────────────────────────── статус ─────────────────────────────────

    private VBox buildStatus() {
        // The spinner is kept in the box's user data for showStatus; a NEGATIVE_INFINITY max
        // height equals Region.USE_PREF_SIZE, so the box doesn't stretch to the pane's height.
        status.setAlignment(Pos.CENTER);
        status.setMaxSize(320, Double.NEGATIVE_INFINITY);
        status.getStyleClass().add("pc-map-status");
        ProgressIndicator spin = new ProgressIndicator();
        spin.setMaxSize(22, 22);
        statusText.setWrapText(true);
        statusText.setTextAlignment(TextAlignment.CENTER);
        statusText.getStyleClass().add("pc-body-sm");
        retry.setText(PcI18n.t("runtime.pc.common.retry"));
        retry.getStyleClass().add("pc-ghost");
        // Clearing base first defeats load()'s same-address shortcut and forces a full refetch.
        retry.setOnAction(e -> { var b = base; base = null; if (b != null) load(b); });
        status.getChildren().addAll(spin, statusText, retry);
        status.setUserData(spin);
        status.setVisible(false);
        StackPane.setAlignment(status, Pos.CENTER);
        StackPane.setMargin(status, new Insets(20));
        return status;
    }

    /**
     * Opacity is reset to 1 so a status shown during or after a fade-out is visible again.
     */
    private void showStatus(String text, boolean spinning, boolean showRetry) {
        statusText.setText(text);
        ((ProgressIndicator) status.getUserData()).setVisible(spinning);
        ((ProgressIndicator) status.getUserData()).setManaged(spinning);
        retry.setVisible(showRetry); retry.setManaged(showRetry);
        status.setVisible(true); status.setOpacity(1);
    }

    /**
     * Fades out over the base duration and hides the box after the same delay, so the invisible
     * box no longer catches clicks.
     */
    private void hideStatus() {
        new Timeline(new KeyFrame(javafx.util.Duration.millis(PcAnim.BASE),
                new KeyValue(status.opacityProperty(), 0, PcAnim.EASE_OUT))).play();
        HideDelay.after(status, PcAnim.BASE);
    }

    // ── мелочи ──

    private static final class HideDelay {
        private HideDelay() {}

        /**
         * Makes the node invisible when the pause ends; nothing here shows it again.
         */
        static void after(Node n, double millis) {
            PauseTransition p = new PauseTransition(javafx.util.Duration.millis(millis));
            p.setOnFinished(e -> n.setVisible(false));
            p.play();
        }
    }

    /// Контейнер канваса; размер канваса привязан к его размеру.
    static final class MapPane extends Pane {
        /**
         * Plain Pane with the canvas as its only child.
         */
        MapPane(Node child) { super(child); }
    }
}
