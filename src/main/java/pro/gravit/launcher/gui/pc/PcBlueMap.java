/*
 * Draws a pannable, zoomable top-down map from a web map server onto a canvas, with overlay
 * controls and a status box. load fetches the root settings.json and each map's settings.json,
 * then picks a world. start runs an animation timer whose tick eases zoom and inertia and redraws
 * only while the dirty flag is set, plus a three-second player poll. render requests tiles on
 * demand through tile; they are decoded and shaded on a two-thread pool and stored in an
 * access-ordered cache, with every cache, loading and generation change synchronized on that
 * cache. Network callbacks hand UI changes to the JavaFX thread through Platform.runLater and drop
 * replies meant for a map that is no longer selected.
 */
package pro.gravit.launcher.gui.pc;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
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

/**
 * BlueMap web haritasını canvas üzerinde çizen, kaydırılıp yakınlaştırılabilen bileşen.
 */
public class PcBlueMap extends StackPane {
    private static final Logger logger = LoggerFactory.getLogger(PcBlueMap.class);
    /**
     * Upper bound on cached tile images; the cache map drops its least recently used entry once a
     * put leaves it larger than this.
     */
    static final int CACHE_MAX = 220;
    private static final Color BG = Color.web("#111419");

    /**
     * One client for every JSON and tile request: redirects are followed under the NORMAL policy,
     * and connecting gives up after eight seconds.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Two daemon threads run shade on downloaded tile bytes, so decoding stays off the JavaFX
     * thread and these threads never keep the JVM alive on exit.
     */
    private final ExecutorService decoder = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "PolitCubes-BlueMap-tiles");
        thread.setDaemon(true);
        return thread;
    });

    // --- veri ---
    private String base;
    /**
     * Maps found by load, in the order the root settings list them; cleared at the start of each
     * fresh load and read by showWorldMenu.
     */
    private final List<PcBlueMapWorld> worlds = new ArrayList<>();
    /**
     * Currently shown map; null until a load succeeds, and drawing, input and polling return early
     * while it is null.
     */
    private PcBlueMapWorld world;
    /**
     * Written from HTTP callbacks through runLater and read each frame by render; each list is
     * replaced whole rather than edited, so volatile publishes the new reference.
     */
    private volatile List<PcBlueMapPlayer> players = List.of();
    private volatile List<PcBlueMapMarker> markers = List.of();
    private volatile List<PcBlueMapArea> areas = List.of();

    // --- viewport: dünya koordinatı, k = px/blok
    private double cx, cz, k = 1, targetK = 1;
    /**
     * Screen point that must stay over the same world point while an eased zoom runs toward
     * targetK; cx/cz are the world coordinates at the canvas centre and k is pixels per block.
     */
    private double anchorSx, anchorSy;
    private boolean zooming;
    /**
     * Measured in screen pixels per roughly 16 ms frame while dragging, then decayed by tick after
     * release.
     */
    private double vx, vy; // atalet
    private double lastDragX, lastDragY;
    private long lastDragTime;
    private boolean dragging;
    /**
     * Set by anything that changes the view or its data, including tile callbacks on other
     * threads; tick clears it and calls render once, so frames with nothing new skip drawing.
     */
    private boolean dirty = true;
    private boolean running;
    private double mouseX = -1, mouseY = -1;

    // --- tile çekirdeği ---
    private static final Image MISSING = new WritableImage(1, 1);
    /**
     * Keys are world id/lod/tx/tz, and the value MISSING marks a tile the server answered without
     * usable content so it is not requested again. Access-ordered, so the gets in tile and
     * isMissing count as use for eviction.
     */
    private final Map<String, Image> cache = new PcBlueMapTileCache(this, 64, 0.75f, true);
    /**
     * Keys of downloads in flight, so each tile is requested at most once at a time.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Bumped by clearTiles; a download compares it with the value it started with and drops its
     * result if they differ.
     */
    private int generation;

    // --- düğümler ---
    private final Canvas canvas = new Canvas();
    private final AnimationTimer timer;
    private Timeline poll;
    private final Button worldBtn = new Button();
    private final Label worldName = new Label("—");
    private final Label coords = new Label("X —  Z —");
    private final Label playersLbl = new Label("0");
    private final Label emptyHint = new Label();
    private final VBox status = new VBox(8);
    private final Label statusText = new Label();
    private final Button retry = new Button();

    private final Consumer<String> openInBrowser;

    /**
     * openInBrowser receives the map root when the open button is pressed. Children stack as
     * backdrop, canvas host, overlay, then status, so the status box draws above everything; the
     * canvas follows its host's size and any resize marks the view dirty.
     */
    public PcBlueMap(Consumer<String> openInBrowser) {
        this.openInBrowser = openInBrowser;
        getStyleClass().add("pc-dynmap");

        // Rounded clip that tracks this pane's size keeps tiles and markers inside the rounded
        // corners.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(32);
        clip.setArcHeight(32);
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);

        Region backdrop = new Region();
        backdrop.getStyleClass().add("pc-dynmap-bg");

        PcBlueMapPane canvasHost = new PcBlueMapPane(canvas);
        canvas.widthProperty().bind(canvasHost.widthProperty());
        canvas.heightProperty().bind(canvasHost.heightProperty());
        canvas.widthProperty().addListener((o, a, b) -> dirty = true);
        canvas.heightProperty().addListener((o, a, b) -> dirty = true);

        getChildren().addAll(backdrop, canvasHost, buildOverlay(), buildStatus());
        initMouse(canvasHost);

        // tick runs on every JavaFX pulse, but only between start and stop.
        timer = new PcBlueMapTicker(this);
    }

    // yaşam döngüsü
    /** BlueMap web kökünü yükler. */
    public void load(String root) {
        // A missing trailing slash is added, so a root with and without it counts as the same one;
        // reloading a root whose worlds are already known only restarts the loops.
        String normalized = root.endsWith("/") ? root : root + "/";
        if (normalized.equals(base) && !worlds.isEmpty()) {
            start();
            return;
        }
        // A new root resets worlds, tiles and overlay data before anything is fetched, so nothing
        // from the previous root is drawn while loading.
        base = normalized;
        worlds.clear();
        world = null;
        clearTiles();
        players = List.of();
        markers = List.of();
        areas = List.of();
        showStatus(PcI18n.t("runtime.pc.map.loading"), true, false);

        get(base + "settings.json").thenCompose(settingsJson -> {
            // mapDataRoot defaults to maps. Each id in maps is fetched in parallel as
            // dataRoot/id/settings.json, and a map whose request or parsing fails becomes null,
            // which is filtered out instead of failing the whole load.
            Object settings = PcJson.parse(settingsJson);
            String dataRoot = PcJson.str(settings, "mapDataRoot", "maps");
            List<CompletableFuture<PcBlueMapWorld>> subs = new ArrayList<>();
            for (Object id : PcJson.arr(settings, "maps")) {
                String mapId = String.valueOf(id);
                subs.add(get(base + dataRoot + '/' + mapId + "/settings.json")
                        .thenApply(text -> parseWorld(mapId, PcJson.parse(text)))
                        .exceptionally(ignored -> null));
            }
            return CompletableFuture.allOf(subs.toArray(new CompletableFuture[0]))
                    .thenApply(ignored -> subs.stream().map(CompletableFuture::join).filter(Objects::nonNull).toList());
        }).thenAccept(loaded -> Platform.runLater(() -> {
            // Runs on the JavaFX thread. If no map settled, the status shows no worlds with a
            // retry button; otherwise the map with id world is chosen, else the first one listed.
            if (loaded.isEmpty()) {
                showStatus(PcI18n.t("runtime.pc.map.noWorlds"), false, true);
                return;
            }
            worlds.addAll(loaded);
            selectWorld(worlds.stream().filter(w -> w.id().equals("world")).findFirst().orElse(worlds.get(0)));
            hideStatus();
            start();
        })).exceptionally(throwable -> {
            // Reached when the root settings request or its parsing fails, since per-map failures
            // were already turned into null; the status switches to unavailable with retry.
            logger.warn("BlueMap unavailable: {}", throwable.toString());
            Platform.runLater(() -> showStatus(PcI18n.t("runtime.pc.map.unavailable"), false, true));
            return null;
        });
    }

    /** Çizim döngüsünü ve canlı oyuncu yoklamasını başlatır. */
    public void start() {
        // Needs a selected world, and the running flag makes repeated calls harmless. A fresh
        // three-second poll Timeline is built each time, and one poll fires at once so the player
        // count doesn't wait a full cycle.
        if (running || world == null)
            return;
        running = true;
        dirty = true;
        timer.start();
        poll = new Timeline(new KeyFrame(javafx.util.Duration.millis(3000), event -> pollPlayers()));
        poll.setCycleCount(Timeline.INDEFINITE);
        poll.play();
        pollPlayers();
    }

    /**
     * Halts drawing and polling but keeps the selected world and its data, so start resumes the
     * same view.
     */
    public void stop() {
        running = false;
        timer.stop();
        if (poll != null)
            poll.stop();
        // ekrandan çıkınca önbelleği en fazla 64 dokuya indir
        synchronized (cache) {
            // The cache iterates from least to most recently accessed, so removing from the front
            // keeps the most recently used tiles.
            Iterator<Map.Entry<String, Image>> it = cache.entrySet().iterator();
            while (cache.size() > 64 && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    // dünya
    private static PcBlueMapWorld parseWorld(String id, Object settings) {
        // Reads lowres.tileSize[0] rounded (default 500), lodFactor (default 5), lodCount (default
        // 3) and startPos as [x, z] (default 0). Array elements are cast to Double, so any other
        // value throws, and load then drops this map.
        Map<String, Object> lowres = PcJson.obj(settings, "lowres");
        List<Object> tile = PcJson.arr(lowres, "tileSize");
        int tileSize = tile.isEmpty() ? 500 : (int) Math.round(((Double) tile.get(0)).doubleValue());
        List<Object> start = PcJson.arr(settings, "startPos");
        double sx = start.size() > 0 ? ((Double) start.get(0)).doubleValue() : 0;
        double sz = start.size() > 1 ? ((Double) start.get(1)).doubleValue() : 0;
        return new PcBlueMapWorld(id,
                PcJson.str(settings, "name", id),
                tileSize,
                (int) PcJson.num(lowres, "lodFactor", 5),
                (int) PcJson.num(lowres, "lodCount", 3),
                sx,
                sz);
    }

    /**
     * Puts the camera on the map's start position at 0.5 px per block (clampK's floor is at most
     * 0.05, so 0.5 stands) and stops inertia. It then drops every cached tile and the old map's
     * overlays, requests markers, and polls players if running.
     */
    private void selectWorld(PcBlueMapWorld next) {
        world = next;
        worldName.setText(worldTitle(next));
        // Başlangıç noktasına, canvas boyutundan bağımsız sabit bir yakınlıkla gel.
        cx = next.startX();
        cz = next.startZ();
        k = targetK = clampK(0.5);
        vx = vy = 0;
        clearTiles();
        players = List.of();
        playersLbl.setText("0");
        markers = List.of();
        areas = List.of();
        loadMarkers();
        if (running)
            pollPlayers();
        dirty = true;
    }

    /**
     * Takes the text between the first '(' and the last ')' when present, turns underscores into
     * spaces and falls back to the id when empty. Overworld, nether and end names map to
     * translations; other names lose a leading forge: and get a capital first letter. Examples:
     * 'World (the_nether)' gives 'the nether', shown as the nether translation;
     * 'forge:mining_zone' gives 'Mining zone'.
     */
    private static String worldTitle(PcBlueMapWorld world) {
        String title = world.title();
        int open = title.indexOf('(');
        int close = title.lastIndexOf(')');
        if (open >= 0 && close > open)
            title = title.substring(open + 1, close);
        title = title.replace('_', ' ').trim();
        if (title.isEmpty())
            title = world.id();
        return switch (title.toLowerCase(Locale.ROOT)) {
            case "overworld" -> PcI18n.t("runtime.pc.map.world.overworld");
            case "the nether", "nether" -> PcI18n.t("runtime.pc.map.world.nether");
            case "the end", "end" -> PcI18n.t("runtime.pc.map.world.end");
            default -> {
                if (title.toLowerCase(Locale.ROOT).startsWith("forge:")) {
                    title = title.substring("forge:".length());
                }
                yield Character.toUpperCase(title.charAt(0)) + title.substring(1);
            }
        };
    }

    /**
     * Bumping generation under the same lock makes downloads already in flight discard their
     * results instead of filling the fresh cache.
     */
    private void clearTiles() {
        synchronized (cache) {
            cache.clear();
            loading.clear();
            generation++;
        }
    }

    // ağ
    private CompletableFuture<String> get(String url) {
        // Fetches text with a 10 s request timeout. A status of 400 or above completes the future
        // with IllegalStateException, so callers meet HTTP errors and network errors in the same
        // exceptionally branch.
        var request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "PolitCubes-Launcher")
                .GET()
                .build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    if (response.statusCode() >= 400)
                        throw new IllegalStateException("HTTP " + response.statusCode());
                    return response.body();
                });
    }

    /**
     * Path of a live data file for the selected map, under base/maps/id/live; needs both base and
     * world set.
     */
    private String live(String file) {
        return base + "maps/" + world.id() + "/live/" + file;
    }

    /**
     * The world id is captured before the request, so a reply arriving after a map switch is
     * dropped. The label counts only players not flagged foreign, matching drawPlayers, and
     * missing name or position fields become '?' and 0. Failures are swallowed, leaving the
     * previous list until the next poll.
     */
    private void pollPlayers() {
        if (world == null || base == null)
            return;
        final String worldId = world.id();
        get(live("players.json")).thenAccept(json -> {
            var list = new ArrayList<PcBlueMapPlayer>();
            for (Object player : PcJson.arr(PcJson.parse(json), "players")) {
                Map<String, Object> pos = PcJson.obj(player, "position");
                list.add(new PcBlueMapPlayer(PcJson.str(player, "name", "?"),
                        PcJson.bool(player, "foreign", false),
                        PcJson.num(pos, "x", 0),
                        PcJson.num(pos, "z", 0)));
            }
            Platform.runLater(() -> {
                if (world == null || !world.id().equals(worldId))
                    return;
                players = list;
                playersLbl.setText(String.valueOf(list.stream().filter(p -> !p.foreign()).count()));
                dirty = true;
            });
        }).exceptionally(e -> null);
    }

    /**
     * The file is an object of marker sets, each holding a markers object. shape and extrude
     * entries with at least three points become polygons, with fill at 0.2 and outline at 0.8
     * opacity when no colours are given. poi and html entries become point markers, and every
     * other type is ignored. As with the player poll, a reply for a map no longer selected is
     * dropped.
     */
    private void loadMarkers() {
        final String worldId = world.id();
        get(live("markers.json")).thenAccept(json -> {
            Object file = PcJson.parse(json);
            var markerList = new ArrayList<PcBlueMapMarker>();
            var areaList = new ArrayList<PcBlueMapArea>();
            if (file instanceof Map<?, ?> markerSets) {
                for (Object set : markerSets.values()) {
                    for (Object entry : PcJson.obj(set, "markers").values()) {
                        String type = PcJson.str(entry, "type", "poi");
                        String label = stripHtml(PcJson.str(entry, "label", ""));
                        if (type.equals("shape") || type.equals("extrude")) {
                            List<Object> shape = PcJson.arr(entry, "shape");
                            if (shape.size() < 3)
                                continue;
                            double[] xs = new double[shape.size()];
                            double[] zs = new double[shape.size()];
                            for (int i = 0; i < xs.length; i++) {
                                xs[i] = PcJson.num(shape.get(i), "x", 0);
                                zs[i] = PcJson.num(shape.get(i), "z", 0);
                            }
                            areaList.add(new PcBlueMapArea(label,
                                    xs,
                                    zs,
                                    color(PcJson.obj(entry, "fillColor"), Color.web("#007fc7", 0.2)),
                                    color(PcJson.obj(entry, "lineColor"), Color.web("#007fc7", 0.8))));
                        } else if (type.equals("poi") || type.equals("html")) {
                            Map<String, Object> pos = PcJson.obj(entry, "position");
                            markerList.add(new PcBlueMapMarker(label, PcJson.num(pos, "x", 0), PcJson.num(pos, "z", 0)));
                        }
                    }
                }
            }
            Platform.runLater(() -> {
                if (world == null || !world.id().equals(worldId))
                    return;
                markers = markerList;
                areas = areaList;
                dirty = true;
            });
        }).exceptionally(e -> null);
    }

    /**
     * r, g and b are rounded and clamped to 0–255, and a is clamped to 0–1 with a default of 1; a
     * null or empty object gives the fallback. Example: {r: 300, g: -4, b: 10.6} gives 255, 0, 11
     * at full opacity.
     */
    private static Color color(Map<String, Object> json, Color fallback) {
        if (json == null || json.isEmpty())
            return fallback;
        double alpha = PcJson.num(json, "a", 1);
        return Color.rgb(clamp255(PcJson.num(json, "r", 0)),
                clamp255(PcJson.num(json, "g", 0)),
                clamp255(PcJson.num(json, "b", 0)),
                Math.max(0, Math.min(1, alpha)));
    }

    private static int clamp255(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    // <font color..> gibi BlueMap html'ini düz metne indir.
    private static String stripHtml(String html) {
        // Each tag becomes a space before whitespace collapses, so '<b>Main</b>square' gives 'Main
        // square', not 'Mainsquare'.
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    // doku
    private double tileBlocks(int lod) {
        // Blocks covered by one side of a tile at this level. With tileSize 500 and lodFactor 5,
        // levels 1, 2 and 3 span 500, 2500 and 12500 blocks.
        return world.tileSize() * Math.pow(world.lodFactor(), lod - 1);
    }

    /** Önbellekteki dokuyu döndürür; yoksa (fetch ise) indirmeyi başlatır ve null döner. */
    private Image tile(int lod, int tx, int tz, boolean fetch) {
        // render passes fetch=true for visible tiles, and drawFallback passes false so coarser
        // levels are used only when already cached. A cached MISSING returns null, the same as an
        // absent tile.
        String key = world.id() + '/' + lod + '/' + tx + '/' + tz;
        synchronized (cache) {
            Image cached = cache.get(key);
            if (cached != null)
                return cached == MISSING ? null : cached;
            // Skips keys already downloading and caps pending downloads; the size check runs
            // before adding, so at most 25 are in flight.
            if (!fetch || loading.contains(key) || loading.size() > 24)
                return null;
            loading.add(key);
        }
        // The generation read here is compared in the completion handler, which then rejects tiles
        // meant for a cache that has since been cleared.
        int gen = generation;
        // BlueMap stores one digit per folder, the sign before the first: x12/z-34 is x1/2/z-3/4.
        String url = base + "maps/" + world.id() + "/tiles/" + lod
                + ("/x" + tx + "/z" + tz).replaceAll("(\\d)(?=\\d)", "$1/") + ".png";
        // Passed to shade so that slopes are scaled by how many blocks one pixel spans at this
        // level.
        double factor = Math.pow(world.lodFactor(), lod - 1);
        var request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "PolitCubes-Launcher")
                .GET()
                .build();
        // A 200 reply with a body is decoded and shaded on the decoder pool, while any other
        // status caches MISSING so the tile is not asked for again. A thrown error caches nothing
        // but frees the key, so a later frame retries.
        http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApplyAsync(response -> response.statusCode() == 200 && response.body().length > 0
                        ? shade(response.body(), factor)
                        : MISSING, decoder)
                .whenComplete((image, error) -> {
                    synchronized (cache) {
                        loading.remove(key);
                        if (gen != generation)
                            return; // harita değişti, eski doku
                        if (error == null && image != null)
                            cache.put(key, image);
                    }
                    // Set from the HTTP or decoder thread, so the next tick draws the new tile.
                    dirty = true;
                });
        return null;
    }

    /**
     * True only for tiles the server answered without usable content; render uses it to tell 'not
     * rendered' apart from 'still loading'.
     */
    private boolean isMissing(int lod, int tx, int tz) {
        synchronized (cache) {
            return cache.get(world.id() + '/' + lod + '/' + tx + '/' + tz) == MISSING;
        }
    }

    /**
     * BlueMap saklama kipi: dikey olarak 2 bant — üstte renk, altta yükseklik.
     * Yüksekliğin eğimi renk katmanına yalancı-gölge olarak uygulanır.
     */
    private static Image shade(byte[] png, double factor) {
        // The image must be at least 2 px wide and twice as tall as it is wide, otherwise MISSING
        // is returned. Rows 0..w−1 hold colours and rows w..2w−1 hold heights. The output is
        // (w−1)×(w−1) because each pixel needs the height of its right and lower neighbours.
        Image data = new Image(new ByteArrayInputStream(png));
        int w = (int) data.getWidth();
        int h = (int) data.getHeight();
        if (w < 2 || h < 2 * w)
            return MISSING;
        int size = w - 1;
        PixelReader in = data.getPixelReader();
        int[] colors = new int[w * w];
        int[] heights = new int[w * w];
        in.getPixels(0, 0, w, w, PixelFormat.getIntArgbInstance(), colors, 0, w);
        in.getPixels(0, w, w, w, PixelFormat.getIntArgbInstance(), heights, 0, w);
        WritableImage out = new WritableImage(size, size);
        PixelWriter writer = out.getPixelWriter();
        int[] row = new int[size];
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                int argb = colors[z * w + x];
                // Fully transparent colour pixels stay transparent; every other pixel comes out
                // opaque.
                if ((argb >>> 24) == 0) {
                    row[x] = 0;
                    continue;
                }
                double hc = height(heights[z * w + x]);
                double dhdx = hc - height(heights[z * w + x + 1]);
                double dhdz = hc - height(heights[(z + 1) * w + x]);
                // The two slopes are summed, divided by factor, scaled by 0.06 and clamped to
                // [−0.20, 0.04], so the shift per channel runs from −51 to +10.2. Example at level
                // 1: a sum of 2 gives 0.12, clamped to 0.04, adding about 10; a sum of −2 gives
                // −30.6, darkening each channel by about 31.
                double shade = Math.max(-0.20, Math.min(0.04, (dhdx + dhdz) / factor * 0.06)) * 255;
                int r = clamp255(((argb >> 16) & 0xFF) + shade);
                int g = clamp255(((argb >> 8) & 0xFF) + shade);
                int b = clamp255((argb & 0xFF) + shade);
                row[x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
            writer.setPixels(0, z, size, 1, PixelFormat.getIntArgbInstance(), row, 0, size);
        }
        return out;
    }

    private static double height(int rgb) {
        // Height is green×256+blue read as 16 bits, and values of 32768 or more count as negative:
        // 65534 gives −1, while 100 stays 100.
        int h = ((rgb >> 8) & 0xFF) * 256 + (rgb & 0xFF);
        return h >= 32768 ? -(65535 - h) : h;
    }

    // kamera
    private double clampK(double value) {
        // Alt sınır en kaba lod'a göre, üst sınır 8 px/blok.
        if (world == null)
            return value;
        // Floor is the smaller of 0.05 and the scale at which the coarsest tile fills 250 px;
        // ceiling is 8. With 500-block tiles, factor 5 and 3 levels, the coarsest tile spans 12500
        // blocks, so the floor is min(0.05, 0.02) = 0.02.
        return Math.max(Math.min(0.05, 250.0 / tileBlocks(world.lodCount())), Math.min(8, value));
    }

    /**
     * World to canvas pixels: the camera centre (cx, cz) lands on the canvas centre and one block
     * spans k pixels; updateCoords and tick use the inverse.
     */
    private double screenX(double x) {
        return (x - cx) * k + canvas.getWidth() / 2;
    }

    private double screenY(double z) {
        return (z - cz) * k + canvas.getHeight() / 2;
    }

    private void initMouse(Pane host) {
        // Fare olayları burada tüketilir, üst düğümlere iletilmez.
        host.addEventHandler(MouseEvent.ANY, event -> event.consume());
        // Only the primary button starts a drag, and pressing cancels any inertia left over from a
        // previous fling.
        host.setOnMousePressed(e -> {
            if (e.getButton() != MouseButton.PRIMARY)
                return;
            dragging = true;
            vx = vy = 0;
            lastDragX = e.getX();
            lastDragY = e.getY();
            lastDragTime = System.nanoTime();
            host.setCursor(Cursor.CLOSED_HAND);
        });
        host.setOnMouseDragged(e -> {
            if (!dragging || world == null)
                return;
            // Velocity is the last move scaled to a 16 ms frame: 8 px in 4 ms gives 32 px per
            // frame. The elapsed time is floored at 1 ms so it never divides by zero. Screen
            // movement is divided by k, so the world point under the cursor follows it.
            double dx = e.getX() - lastDragX, dy = e.getY() - lastDragY;
            long now = System.nanoTime();
            double ms = Math.max(1, (now - lastDragTime) / 1e6);
            vx = dx / ms * 16;
            vy = dy / ms * 16;
            cx -= dx / k;
            cz -= dy / k;
            lastDragX = e.getX();
            lastDragY = e.getY();
            lastDragTime = now;
            mouseX = e.getX();
            mouseY = e.getY();
            updateCoords();
            dirty = true;
        });
        host.setOnMouseReleased(e -> {
            dragging = false;
            host.setCursor(Cursor.OPEN_HAND);
            // If the pointer rested for more than 60 ms after the last drag event, the release
            // carries no fling.
            if ((System.nanoTime() - lastDragTime) / 1e6 > 60)
                vx = vy = 0;
        });
        host.setOnMouseMoved(e -> {
            mouseX = e.getX();
            mouseY = e.getY();
            updateCoords();
        });
        host.setOnMouseExited(e -> {
            mouseX = mouseY = -1;
            updateCoords();
        });
        host.setOnScroll(e -> {
            if (world == null || e.getDeltaY() == 0)
                return;
            // Each wheel step multiplies or divides the target zoom by 1.35 about the pointer;
            // events with no vertical delta are ignored.
            zoomAt(e.getDeltaY() > 0 ? 1.35 : 1 / 1.35, e.getX(), e.getY());
        });
        host.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY)
                zoomAt(2, e.getX(), e.getY());
        });
        host.setCursor(Cursor.OPEN_HAND);
    }

    /** İmleç hedefli yumuşak yakınlaşma. */
    private void zoomAt(double factor, double sx, double sy) {
        // Multiplies the target rather than the current k, so quick repeated zooms compound before
        // the animation catches up; tick eases k toward the target.
        targetK = clampK(targetK * factor);
        anchorSx = sx;
        anchorSy = sy;
        zooming = true;
        dirty = true;
    }

    private void updateCoords() {
        if (world == null || mouseX < 0) {
            coords.setText("X —  Z —");
            return;
        }
        // Inverts screenX/screenY for the pointer; floor then round gives the block that contains
        // it, so −0.3 shows as −1.
        double bx = cx + (mouseX - canvas.getWidth() / 2) / k;
        double bz = cz + (mouseY - canvas.getHeight() / 2) / k;
        coords.setText("X " + Math.round(Math.floor(bx)) + "   " + "Z " + Math.round(Math.floor(bz)));
    }

    // animasyon döngüsü
    final void tick() {
        if (zooming) {
            // imleç altındaki dünya noktası sabit kalsın
            double wx = cx + (anchorSx - canvas.getWidth() / 2) / k;
            // Each frame closes 22% of the gap to targetK and snaps once within 0.4% of it; from k
            // 1 toward 2, the first frame gives 1.22. The anchor's world point is measured with
            // the old k and the centre is recomputed with the new one, so that point stays put on
            // screen.
            double wz = cz + (anchorSy - canvas.getHeight() / 2) / k;
            double next = k + (targetK - k) * 0.22;
            if (Math.abs(next - targetK) / targetK < 0.004) {
                next = targetK;
                zooming = false;
            }
            k = next;
            cx = wx - (anchorSx - canvas.getWidth() / 2) / k;
            cz = wz - (anchorSy - canvas.getHeight() / 2) / k;
            updateCoords();
            dirty = true;
        }
        // Inertia moves the centre by the velocity converted from pixels to blocks, shrinking 10%
        // per frame until both components are 0.05 or below.
        if (!dragging && (Math.abs(vx) > 0.05 || Math.abs(vy) > 0.05)) {
            cx -= vx / k;
            cz -= vy / k;
            vx *= 0.9;
            vy *= 0.9;
            dirty = true;
        }
        if (dirty) {
            // Cleared before drawing, so anything that marks the view dirty during render, such as
            // a tile callback, triggers another frame.
            dirty = false;
            render();
        }
    }

    // çizim
    private void render() {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double width = canvas.getWidth(), height = canvas.getHeight();
        g.setFill(BG);
        g.fillRect(0, 0, width, height);
        // The background is painted before this guard, so an empty or zero-sized view still clears
        // to the backdrop colour.
        if (world == null || width <= 0 || height <= 0)
            return;
        // Smoothing is on below 1.5 px per block and off above it, so close zoom shows sharp block
        // pixels.
        g.setImageSmoothing(k < 1.5);

        // Ekranda genelde ~1px/blok olan en detaylı lod
        int lod = 1;
        // Steps to a coarser level while lodFactor^lod × k stays at most 1.25, stopping at
        // lodCount. With factor 5 and 3 levels: k 0.5 gives 2.5, so level 1; k 0.2 gives 1.0 and
        // then 5, so level 2; k 0.02 reaches level 3.
        while (lod < world.lodCount() && Math.pow(world.lodFactor(), lod) * k <= 1.25)
            lod++;
        double blocks = tileBlocks(lod);
        double worldLeft = cx - width / 2 / k, worldRight = cx + width / 2 / k;
        double worldTop = cz - height / 2 / k, worldBottom = cz + height / 2 / k;
        // Tile indices covering the visible world rectangle; floor puts negative coordinates in
        // the right tile, so x −10 with 500-block tiles falls in tile −1.
        int tx0 = (int) Math.floor(worldLeft / blocks), tx1 = (int) Math.floor(worldRight / blocks);
        int tz0 = (int) Math.floor(worldTop / blocks), tz1 = (int) Math.floor(worldBottom / blocks);
        double screenSize = blocks * k;
        int drawn = 0, missing = 0;

        for (int ty = tz0; ty <= tz1; ty++)
            for (int tx = tx0; tx <= tx1; tx++) {
                double sx = screenX(tx * blocks), sy = screenY(ty * blocks);
                Image tile = tile(lod, tx, ty, true);
                if (tile != null) {
                    // Half a pixel of overlap hides seams between neighbouring tiles drawn at
                    // fractional positions.
                    g.drawImage(tile, sx, sy, screenSize + 0.5, screenSize + 0.5);
                    drawn++;
                } else {
                    drawFallback(g, lod, tx, ty, sx, sy, screenSize);
                    if (isMissing(lod, tx, ty))
                        missing++;
                }
            }
        // The not-rendered hint shows only when nothing was drawn and every visible tile is known
        // to be missing, so tiles still downloading keep it hidden.
        boolean noRender = drawn == 0 && missing == (tx1 - tx0 + 1) * (tz1 - tz0 + 1);
        if (emptyHint.isVisible() != noRender)
            emptyHint.setVisible(noRender);
        // Areas, then markers, then players are drawn over the tiles, so players end up on top.
        drawAreas(g);
        drawMarkers(g);
        drawPlayers(g);
    }

    /** Doku yokken önbellekteki daha kaba bir lod'dan büyüterek geçici karo çiz (indirme başlatmaz). */
    private void drawFallback(GraphicsContext g, int lod, int tx, int tz, double sx, double sy, double size) {
        // Walks up the coarser levels and crops the part of the first cached parent that covers
        // this tile. Example with 500-block tiles and factor 5: tile 7 lies in level-2 parent 1 at
        // an offset of 1000 blocks, which in a 500 px parent image is source x 200, width 100.
        // Tile −1 falls in parent −1 at an offset of 2000 blocks.
        double blocks = tileBlocks(lod);
        for (int parent = lod + 1; parent <= world.lodCount(); parent++) {
            double parentBlocks = tileBlocks(parent);
            int ptx = (int) Math.floor(tx * blocks / parentBlocks);
            int ptz = (int) Math.floor(tz * blocks / parentBlocks);
            Image tile = tile(parent, ptx, ptz, false);
            if (tile != null) {
                double ratio = tile.getWidth() / parentBlocks; // görsel px per blok
                g.drawImage(tile,
                        (tx * blocks - ptx * parentBlocks) * ratio,
                        (tz * blocks - ptz * parentBlocks) * ratio,
                        blocks * ratio,
                        blocks * ratio,
                        sx,
                        sy,
                        size + 0.5,
                        size + 0.5);
                return;
            }
        }
    }

    /**
     * Every area is projected and drawn each frame without culling: fill first, then a 1.5 px
     * outline.
     */
    private void drawAreas(GraphicsContext g) {
        if (areas.isEmpty())
            return;
        g.setLineWidth(1.5);
        for (PcBlueMapArea area : areas) {
            int n = area.xs().length;
            double[] xs = new double[n], zs = new double[n];
            for (int i = 0; i < n; i++) {
                xs[i] = screenX(area.xs()[i]);
                zs[i] = screenY(area.zs()[i]);
            }
            g.setFill(area.fill());
            g.fillPolygon(xs, zs, n);
            g.setStroke(area.line());
            g.strokePolygon(xs, zs, n);
        }
    }

    private void drawMarkers(GraphicsContext g) {
        for (PcBlueMapMarker marker : markers) {
            double sx = screenX(marker.x()), sy = screenY(marker.z());
            // Culling uses a 50 px margin, so a marker just off the edge still draws the part of
            // its label that reaches into view.
            if (sx < -50 || sy < -50 || sx > canvas.getWidth() + 50 || sy > canvas.getHeight() + 50)
                continue;
            g.setFill(Color.web("#ffffff", 0.95));
            // A 12 px white diamond with a 4 px dark dot at its centre; the label pill sits 14 px
            // above.
            g.fillPolygon(new double[] { sx, sx + 6, sx, sx - 6 }, new double[] { sy - 6, sy, sy + 6, sy }, 4);
            g.setFill(Color.web("#15181d"));
            g.fillOval(sx - 2, sy - 2, 4, 4);
            if (!marker.label().isBlank())
                pill(g, marker.label(), sx, sy - 14, Color.web("#1e2126", 0.92), Color.WHITE);
        }
    }

    private void drawPlayers(GraphicsContext g) {
        // Colour follows the current theme, and foreign players are skipped, matching the count in
        // pollPlayers. Each player gets a translucent 20 px halo, a white 11 px ring and an 8 px
        // core, with the name 18 px above.
        Color color = PcTheme.MODERN.equals(PcTheme.current()) ? Color.web("#da7a22") : Color.web("#007fc7");
        for (PcBlueMapPlayer player : players) {
            if (player.foreign())
                continue;
            double sx = screenX(player.x()), sy = screenY(player.z());
            g.setFill(color.deriveColor(0, 1, 1, 0.25));
            g.fillOval(sx - 10, sy - 10, 20, 20);
            g.setFill(Color.WHITE);
            g.fillOval(sx - 5.5, sy - 5.5, 11, 11);
            g.setFill(color);
            g.fillOval(sx - 4, sy - 4, 8, 8);
            pill(g, player.name(), sx, sy - 18, Color.web("#1e2126", 0.92), Color.WHITE);
        }
    }

    private static final Font LABEL_FONT = Font.font("Rubik Medium", 10);

    private void pill(GraphicsContext g, String text, double cx, double cy, Color background, Color foreground) {
        g.setFont(LABEL_FONT);
        // Here cx and cy are the parameters, not the camera fields. Width is estimated at 5.6 px
        // per character plus 14 px of padding rather than measured, so 'Spawn' gives 42 px; the 18
        // px tall rounded box is centred on the point.
        double width = text.length() * 5.6 + 14;
        g.setFill(background);
        g.fillRoundRect(cx - width / 2, cy - 9, width, 18, 9, 9);
        g.setFill(foreground);
        g.setTextAlign(TextAlignment.CENTER);
        g.setTextBaseline(VPos.CENTER);
        g.fillText(text, cx, cy);
    }

    // katman
    private AnchorPane buildOverlay() {
        AnchorPane overlay = new AnchorPane();
        // Empty parts of the overlay don't catch the mouse, so drags and scrolls reach the canvas
        // host underneath and only the chips and buttons take clicks.
        overlay.setPickOnBounds(false);

        worldBtn.getStyleClass().addAll("pc-map-chip", "pc-map-world");
        HBox wbContent = new HBox(7, new PcIcon("globe", 13), worldName, new PcIcon("chevron", 11));
        wbContent.setAlignment(Pos.CENTER_LEFT);
        worldBtn.setGraphic(wbContent);
        worldBtn.setOnAction(event -> showWorldMenu());
        AnchorPane.setTopAnchor(worldBtn, 13.0);
        AnchorPane.setLeftAnchor(worldBtn, 13.0);

        Button zoomIn = mapButton("plus", PcI18n.t("runtime.pc.map.zoomIn"));
        // The buttons zoom by 2 or 0.5 about the canvas centre, so the point in the middle stays
        // fixed.
        zoomIn.setOnAction(e -> zoomAt(2, canvas.getWidth() / 2, canvas.getHeight() / 2));
        Button zoomOut = mapButton("minus", PcI18n.t("runtime.pc.map.zoomOut"));
        zoomOut.setOnAction(e -> zoomAt(0.5, canvas.getWidth() / 2, canvas.getHeight() / 2));
        Button home = mapButton("home", PcI18n.t("runtime.pc.map.toSpawn"));
        home.setOnAction(e -> flyHome());
        VBox controls = new VBox(5, zoomIn, zoomOut, home);
        AnchorPane.setTopAnchor(controls, 13.0);
        AnchorPane.setRightAnchor(controls, 13.0);

        HBox infoChips = new HBox(6, chip("map", coords), chip("users", playersLbl));
        infoChips.setAlignment(Pos.CENTER_LEFT);
        coords.setMinWidth(104);
        AnchorPane.setBottomAnchor(infoChips, 13.0);
        AnchorPane.setLeftAnchor(infoChips, 13.0);

        Button open = new Button(PcI18n.t("runtime.pc.map.open3d"));
        open.getStyleClass().add("pc-map-chip");
        open.setGraphic(new PcIcon("external", 12));
        open.setOnAction(event -> {
            // Passes the root with its trailing slash; nothing happens before the first load.
            if (base != null)
                openInBrowser.accept(base);
        });
        AnchorPane.setBottomAnchor(open, 13.0);
        AnchorPane.setRightAnchor(open, 13.0);

        emptyHint.setText(PcI18n.t("runtime.pc.map.notRendered"));
        emptyHint.getStyleClass().add("pc-map-chip");
        emptyHint.setVisible(false);
        emptyHint.setMouseTransparent(true);
        // İpucu haritanın ortasında gösterilir.
        AnchorPane.setTopAnchor(emptyHint, 0.0);
        AnchorPane.setBottomAnchor(emptyHint, 0.0);
        AnchorPane.setLeftAnchor(emptyHint, 0.0);
        AnchorPane.setRightAnchor(emptyHint, 0.0);
        emptyHint.setAlignment(Pos.CENTER);
        // USE_PREF_SIZE as the maximum keeps the label at its text size, so the anchors and
        // Pos.CENTER centre it instead of stretching it.
        emptyHint.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        // The hint sits in its own mouse-transparent layer, added first, so the controls draw
        // above it.
        StackPane hintLayer = new StackPane(emptyHint);
        hintLayer.setPickOnBounds(false);
        hintLayer.setMouseTransparent(true);
        AnchorPane.setTopAnchor(hintLayer, 0.0);
        AnchorPane.setBottomAnchor(hintLayer, 0.0);
        AnchorPane.setLeftAnchor(hintLayer, 0.0);
        AnchorPane.setRightAnchor(hintLayer, 0.0);

        overlay.getChildren().addAll(hintLayer, worldBtn, controls, infoChips, open);
        return overlay;
    }

    private Button mapButton(String icon, String tip) {
        Button b = new Button();
        b.getStyleClass().add("pc-map-btn");
        b.setGraphic(new PcIcon(icon, 14));
        b.setTooltip(new Tooltip(tip));
        return b;
    }

    private HBox chip(String icon, Label text) {
        text.getStyleClass().add("pc-map-chip-text");
        HBox box = new HBox(6, new PcIcon(icon, 12), text);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("pc-map-chip");
        return box;
    }

    /**
     * Lists every map by its display title and styles the selected one as active; choosing the map
     * already selected does nothing. The menu opens 6 px below the world button.
     */
    private void showWorldMenu() {
        if (worlds.isEmpty())
            return;
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("pc-map-menu");
        for (PcBlueMapWorld entry : worlds) {
            MenuItem item = new MenuItem(worldTitle(entry));
            if (entry == world)
                item.getStyleClass().add("active");
            item.setOnAction(event -> {
                if (entry != world)
                    selectWorld(entry);
            });
            menu.getItems().add(item);
        }
        menu.show(worldBtn, Side.BOTTOM, 0, 6);
    }

    private void flyHome() {
        if (world == null)
            return;
        double fromX = cx, fromZ = cz;
        double toX = world.startX(), toZ = world.startZ();
        // A 0→1 property animates over 728 ms with PcAnim.EASE_OUT, and its listener interpolates
        // the centre from the current point to the start position, leaving zoom as it is. Inertia
        // is zeroed so it doesn't pull against the flight.
        DoubleProperty t = new SimpleDoubleProperty(0);
        t.addListener((o, a, b) -> {
            double r = b.doubleValue();
            cx = fromX + (toX - fromX) * r;
            cz = fromZ + (toZ - fromZ) * r;
            dirty = true;
        });
        vx = vy = 0;
        new Timeline(new KeyFrame(javafx.util.Duration.millis(728),
                new KeyValue(t, 1, PcAnim.EASE_OUT))).play();
    }

    /**
     * The spinner is kept in the box's userData, and showStatus reads it from there.
     */
    private VBox buildStatus() {
        status.setAlignment(Pos.CENTER);
        status.setMaxSize(320, Double.NEGATIVE_INFINITY);
        status.getStyleClass().add("pc-map-status");
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setMaxSize(22, 22);
        statusText.setWrapText(true);
        statusText.setTextAlignment(TextAlignment.CENTER);
        statusText.getStyleClass().add("pc-body-sm");
        retry.setText(PcI18n.t("runtime.pc.common.retry"));
        retry.getStyleClass().add("pc-ghost");
        retry.setOnAction(event -> {
            // base is cleared before calling load, so the same root is not taken as already loaded
            // and is fetched again.
            String root = base;
            base = null;
            if (root != null)
                load(root);
        });
        status.getChildren().addAll(spinner, statusText, retry);
        status.setUserData(spinner); // ilerleme göstergesi
        status.setVisible(false);
        StackPane.setAlignment(status, Pos.CENTER);
        StackPane.setMargin(status, new Insets(20));
        return status;
    }

    private void showStatus(String message, boolean busy, boolean failed) {
        // busy shows the spinner and failed shows the retry button; managed follows visible so
        // hidden controls take no space. Opacity is reset because hideStatus fades it to 0.
        statusText.setText(message);
        ((ProgressIndicator) status.getUserData()).setVisible(busy);
        ((ProgressIndicator) status.getUserData()).setManaged(busy);
        retry.setVisible(failed);
        retry.setManaged(failed);
        status.setVisible(true);
        status.setOpacity(1);
    }

    private void hideStatus() {
        // Fades over PcAnim.BASE ms, then a pause of the same length hides the box so it stops
        // taking mouse events over the map.
        new Timeline(new KeyFrame(javafx.util.Duration.millis(PcAnim.BASE),
                new KeyValue(status.opacityProperty(), 0, PcAnim.EASE_OUT))).play();
        PauseTransition wait = new PauseTransition(javafx.util.Duration.millis(PcAnim.BASE));
        wait.setOnFinished(event -> status.setVisible(false));
        wait.play();
    }
}
