/*
 * Exercises the gui/pc components that have no screen of their own: the two web map viewers, the
 * rules page reader and its disk cache, the download event bridge and its log view, profile links
 * and wiki tiles, log cell restyling, and the intro animation. One loopback server, started in
 * serve, answers the map requests from the json table and two generated PNG tiles. dynmapUp
 * switches every /dm/ path between 503 and a normal answer. The locale is set to Russian first,
 * because the assertions compare displayed texts. Most checks build their node on the JavaFX
 * thread with call or run, then poll with await until the expected texts or pixel colours appear.
 */
package pro.gravit.launcher.gui.pc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;
import javafx.animation.AnimationTimer;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.gravit.launcher.core.api.features.ProfileFeatureAPI;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.pc.PcRules.Block;
import pro.gravit.launcher.gui.pc.PcRules.Kind;
import pro.gravit.launcher.gui.pc.PcRules.Run;

import static org.junit.jupiter.api.Assertions.*;
import static pro.gravit.launcher.FxTestSupport.await;
import static pro.gravit.launcher.FxTestSupport.call;
import static pro.gravit.launcher.FxTestSupport.run;

/**
 * The gui/pc components with no screen of their own. The BlueMap, Dynmap and rules web servers are
 * stood in for by a loopback server fed from this test's JSON, pages and tiles.
 */
class PcComponentsTest {
    static HttpServer server;
    static String base;
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it.
     */
    static volatile boolean dynmapUp;

    @BeforeAll
    static void serve() throws Exception {
        PcI18n.setLocale(Locale.forLanguageTag("ru"));
        // png paints the rows above y = width in the first colour, so this 16 by 32 tile is a 16
        // by 16 red square over 16 dark rows.
        byte[] blueTile = png(16, 32, 0xFFCC2222, 0xFF000040); // colour band over a flat height band
        // Both colours are the same, so the whole 128 by 128 tile is one green.
        byte[] dynTile = png(128, 128, 0xFF22AA44, 0xFF22AA44);
        // The BlueMap part lists a second map, broken, with no settings behind it, so it gets 503.
        // It has three players, and Alex is marked foreign, which is why the count asserted below
        // is 2. The Dynmap part has two worlds, and only world has a marker file.
        Map<String, String> json = Map.of(
                "/bm/settings.json", "{\"maps\":[\"world\",\"broken\"],\"mapDataRoot\":\"maps\"}",
                "/bm/maps/world/settings.json", "{\"name\":\"Overworld\",\"startPos\":[6100,-16900],\"lowres\":{\"tileSize\":[500,500],\"lodFactor\":5,\"lodCount\":3}}",
                "/bm/maps/world/live/players.json", "{\"players\":[{\"name\":\"Steve\",\"position\":{\"x\":10,\"z\":20}},"
                        + "{\"name\":\"Alex\",\"foreign\":true,\"position\":{\"x\":0,\"z\":0}},{\"name\":\"Bob\",\"position\":{\"x\":-40,\"z\":5}}]}",
                "/dm/up/configuration", "{\"defaultzoom\":0,\"defaultworld\":\"world\",\"worlds\":[{\"name\":\"world\",\"title\":\"Мир\","
                        + "\"center\":{\"x\":0,\"y\":64,\"z\":0},\"maps\":[{\"name\":\"flat\",\"prefix\":\"flat\",\"mapzoomout\":2,\"mapzoomin\":1,"
                        + "\"worldtomap\":[1,0,0,0,0,-1,0,1,0]},{\"name\":\"cave\",\"prefix\":\"cave\",\"worldtomap\":[1,0,0,0,0,-1,0,1,0]}]},"
                        + "{\"name\":\"nether\",\"title\":\"Ад\",\"maps\":[{\"name\":\"flat\",\"worldtomap\":[1,0,0,0,0,-1,0,1,0]}]}]}",
                "/dm/tiles/_markers_/marker_world.json", "{\"sets\":{\"s\":{\"areas\":{\"a\":{\"x\":[-1000,-1000,-10,-10],"
                        + "\"z\":[-1000,-10,-10,-1000],\"fillcolor\":\"#ff0000\",\"fillopacity\":1}}}}}",
                "/dm/up/world/world/0", "{\"servertime\":6500,\"players\":[{\"name\":\"Steve\",\"world\":\"world\",\"x\":1,\"y\":64,\"z\":2}]}");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Exact JSON paths are tried first, then the BlueMap tile pattern, which covers only
            // lod 1 of map world, allows a minus on each axis and puts one digit in each path
            // segment. Then any Dynmap flat tile is tried; anything else has no body and gets 503.
            byte[] body = json.containsKey(path) ? json.get(path).getBytes(StandardCharsets.UTF_8)
                    : path.matches("/bm/maps/world/tiles/1/x-?(\\d/)+z-?(\\d/)*\\d\\.png") ? blueTile // BlueMap's x1/2/z-3/4.png
                    : path.startsWith("/dm/tiles/world/flat/") ? dynTile : null;
            int status = body == null || (path.startsWith("/dm/") && !dynmapUp) ? 503 : 200;
            // On a 503 the length is -1, so no body is written.
            ex.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void blueMapShowsWorldPlayersAndTilesOrARetryBox() throws Exception {
        PcBlueMap map = show(() -> new PcBlueMap(url -> { }));
        run(() -> map.load(base + "/bm"));
        await(() -> texts(map).containsAll(List.of("Обычный мир", "2")), "world name and 2 own players");
        // An offset of 60 samples below and to the right of the centre, where the red part of the
        // tile must show once it has loaded.
        await(() -> isColor(centre(map, 60), Color.web("#cc2222")), "the shaded tile x12 z-34");

        int closed;
        // A port that was bound and then closed gives a map URL that refuses connections, so load
        // must end in the status box with its retry button.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        PcBlueMap down = show(() -> new PcBlueMap(url -> { }));
        run(() -> down.load("http://127.0.0.1:" + closed + "/"));
        await(() -> texts(down).containsAll(List.of("Карта сейчас недоступна.", "Повторить")), "the status box");
        run(() -> close(map, down));
    }

    @Test
    void dynmapRetriesThenShowsWorldPlayersClockAndTiles() throws Exception {
        dynmapUp = false;
        PcDynmap map = show(() -> new PcDynmap(url -> { }));
        run(() -> map.load(base + "/dm/"));
        // Every /dm/ path answers 503 while dynmapUp is false, so this first load fails.
        await(() -> texts(map).containsAll(List.of("Карта сейчас недоступна.", "Повторить")), "the status box");
        dynmapUp = true;
        // retry takes the first .pc-ghost button, which here is the status box's retry.
        run(() -> retry(map).fire());
        // 12:30 follows from servertime 6500 if a day starts at 6:00 and each hour is 1000 ticks:
        // 6 + 6.5 = 12.5 hours.
        await(() -> texts(map).containsAll(List.of("Мир", "1", "12:30", "Плоская", "Пещеры")), "world, players and clock");
        await(() -> isColor(centre(map, 60), Color.web("#22aa44")), "the tile");
        // The opposite offset must land inside the world's marker area, which is filled with
        // opaque #ff0000.
        await(() -> isColor(centre(map, -60), Color.RED), "the world's area");
        run(() -> ((Button) map.lookup(".pc-map-world")).fire());
        // The world button opens a ContextMenu, which is a Window of its own, so the item is found
        // among all open windows by its text.
        run(() -> Window.getWindows().stream().filter(ContextMenu.class::isInstance).flatMap(m -> ((ContextMenu) m).getItems().stream())
                .filter(item -> "Ад".equals(item.getText())).findFirst().orElseThrow().fire());
        // The nether has no marker file, so its marker request gets 503, and the same pixel must
        // show #111419 rather than the red area.
        await(() -> isColor(centre(map, -60), Color.web("#111419")), "the nether, whose markers fail, without the world's area");
        run(() -> close(map));
    }

    private static <T extends Region> T show(Callable<T> create) throws Exception {
        // Each map is built and shown on the JavaFX thread, in its own 480 by 320 stage.
        return call(() -> {
            T map = create.call();
            Stage stage = new Stage();
            stage.setScene(new Scene(map, 480, 320));
            stage.show();
            return map;
        });
    }

    private static void close(Region... maps) {
        for (Region map : maps) {
            if (map instanceof PcBlueMap blue) blue.stop();
            if (map instanceof PcDynmap dyn) dyn.stop();
            map.getScene().getWindow().hide();
        }
    }

    private static Button retry(Node root) {
        return (Button) root.lookupAll(".pc-ghost").iterator().next();
    }

    private static Color centre(Node root, int offset) {
        Canvas canvas = (Canvas) root.lookupAll("Canvas").iterator().next();
        // Snapshots the first Canvas found and reads the pixel shifted from its centre by the same
        // amount on both axes.
        return canvas.snapshot(null, null).getPixelReader().getColor((int) canvas.getWidth() / 2 + offset, (int) canvas.getHeight() / 2 + offset);
    }

    private static boolean isColor(Color actual, Color expected) {
        // Each channel may differ by less than 0.04, about 10 steps out of 255.
        return Math.abs(actual.getRed() - expected.getRed()) < 0.04 && Math.abs(actual.getGreen() - expected.getGreen()) < 0.04
                && Math.abs(actual.getBlue() - expected.getBlue()) < 0.04;
    }

    private static byte[] png(int width, int height, int top, int bottom) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) image.setRGB(x, y, y < width ? top : bottom);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Only the markdown div is read: the nav, the h1, the text before the first h2 and the footer
     * are all absent from the expected sections. Each h2 opens a section, with its hash link
     * dropped. strong and b become bold runs, entities are decoded and br becomes a newline. li
     * gives ITEM, the admonition gives NOTE titled by its heading, and the blockquote gives QUOTE
     * with runs of spaces collapsed.
     */
    static final String PAGE = "<html><body><nav><p>Меню</p></nav><article><div class=\"theme-doc-markdown markdown\">"
            + "<header><h1>Правила</h1></header><p>До первой секции</p>"
            + "<h2 id=\"g\">Общие <a class=\"hash-link\" href=\"#g\">#</a></h2>"
            + "<p>Играйте <strong>честно</strong> и&nbsp;вежливо &amp; дружно.</p>"
            + "<ul><li>Без читов</li><li>Без <b>гриферства</b><br>и спама</li></ul>"
            + "<div class=\"theme-admonition theme-admonition-note\"><div class=\"admonitionHeading_x\">Заметка</div>"
            + "<div class=\"admonitionContent_y\"><p>Бан &#8212; навсегда</p></div></div>"
            + "<h2>Чат</h2><blockquote>\n<p>Без   рекламы</p>\n</blockquote>"
            + "</div></article><footer><p>Подвал</p></footer></body></html>";

    @Test
    void parsesThePageCachesItAndAnswersFromCacheWhenDown(@TempDir Path dataDir) throws Exception {
        System.setProperty("launcher.dataDir", dataDir.toString());
        // A one-element array, so the handler lambda reads the page swapped in later.
        String[] body = {PAGE};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rules/", ex -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rules";
        try {
            // load returns a future, and get waits for the fetch and the parse.
            PcRules.Rules fresh = PcRules.load(url).get();
            assertFalse(fresh.fromCache());
            assertEquals(List.of(
                    new PcRules.Section("Общие", List.of(
                            new Block(Kind.PARAGRAPH, "", List.of(new Run("Играйте ", false), new Run("честно", true),
                                    new Run(" и вежливо & дружно.", false))),
                            new Block(Kind.ITEM, "", List.of(new Run("Без читов", false))),
                            new Block(Kind.ITEM, "", List.of(new Run("Без ", false), new Run("гриферства", true),
                                    new Run("\nи спама", false))),
                            new Block(Kind.NOTE, "Заметка", List.of(new Run("Бан \u2014 навсегда", false))))),
                    new PcRules.Section("Чат", List.of(new Block(Kind.QUOTE, "", List.of(new Run("Без рекламы", false)))))),
                    fresh.sections());
            try (var files = Files.list(dataDir)) {
                // A page that parsed is also written into the data directory, under the file name
                // prefix checked here.
                assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("politcubes-rules-")));
            }

            // A page without the rules (a maintenance page) is not cached over the good copy.
            body[0] = "<html><p>Технические работы</p></html>";
            // The trailing slash still reaches the copy cached under url, and since the new page
            // holds no rules, the cached sections come back.
            PcRules.Rules stale = PcRules.load(url + "/").get();
            assertTrue(stale.fromCache());
            assertEquals(fresh.sections(), stale.sections());
        } finally {
            server.stop(0);
        }
        // With the server stopped, the cached copy still answers.
        PcRules.Rules offline = PcRules.load(url).get();
        assertTrue(offline.fromCache());
        assertEquals(2, offline.sections().size());
        // A URL with no cached copy fails, and the cause carries this message.
        ExecutionException never = assertThrows(ExecutionException.class, () -> PcRules.load(url + "/other").get());
        assertTrue(never.getCause().getMessage().contains("rules are unavailable"));
        // Reached only when every assertion above passed, because it sits outside any finally.
        System.clearProperty("launcher.dataDir");
    }

    @Test
    void loggerEventsBecomeMirrorStatesSpeedsAndRows() throws Exception {
        // Installs the bridge that turns records on the download loggers into mirror states and
        // speeds; each record's message is a key, and its parameters are the values.
        PcDownloadEvents.install();
        Logger mirrors = Logger.getLogger("politcubes.download.mirrors");
        mirrors.log(Level.INFO, "mirrors.probe.start", new Object[]{2, "a.test, b.test"});
        mirrors.log(Level.INFO, "mirrors.probe.ok", new Object[]{"a.test", "35 мс"});
        // The reason stays timeout in mirrors(); only the log view turns it into words.
        mirrors.log(Level.INFO, "mirrors.probe.fail", new Object[]{"b.test", "timeout"});
        // The order event makes mirrors() list b.test before a.test, which is not the order the
        // probes were announced in.
        mirrors.log(Level.INFO, "mirrors.probe.order", new Object[]{"b.test,a.test"});
        mirrors.log(Level.INFO, "mirrors.speed", new Object[]{"a.test", "3.5", "12.0 МБ"});
        // The upload speed uses a decimal comma, which must parse as 1.5.
        Logger.getLogger("politcubes.download.p2p").log(Level.INFO, "p2p.upload.speed", new Object[]{"", "1,5"});

        assertEquals(List.of(new PcDownloadMirror("b.test", "fail", "timeout"), new PcDownloadMirror("a.test", "ok", "35 мс")),
                PcDownloadEvents.mirrors());
        assertEquals(3.5, PcDownloadEvents.downloadMbPerSecond(), 1e-9);
        assertEquals(1.5, PcDownloadEvents.uploadMbPerSecond(), 1e-9);

        // The view is created and started on the JavaFX thread, and addLocal adds a row of the
        // launcher's own.
        PcDownloadLog log = call(() -> {
            PcDownloadLog view = new PcDownloadLog();
            view.start();
            view.addLocal("Проверка файлов");
            return view;
        });
        await(() -> texts(log).contains("Проверка файлов"), "the local row");
        List<String> texts = call(() -> texts(log));
        // Stopped before the assertions, which only read the texts copied out above.
        run(() -> log.stop());
        // Mirror rows: name, state, speed and total; the failed one names the reason in words.
        assertTrue(texts.containsAll(List.of("Источники", "b.test", "недоступно: нет ответа", "a.test", "доступно, 35 мс",
                "3.5 МБ/с", "12.0 МБ", "Отдача", "1,5 МБ/с")), texts.toString());
        // Besides the mirror rows, the view must show each mirror event as a sentence, along with
        // the source labels for mirrors and for the launcher.
        assertTrue(texts.containsAll(List.of("зеркала", "Проверяем зеркала: a.test, b.test",
                "Зеркало b.test недоступно: нет ответа", "Порядок зеркал: b.test,a.test", "лаунчер")), texts.toString());
        assertTrue(texts.indexOf("b.test") < texts.indexOf("a.test"), "mirrors in probe order");
    }

    /**
     * The component is named getName, so its accessor implements the profile's getName; every
     * other property comes from the map.
     */
    record Profile(String getName, Map<String, String> properties) implements ProfileFeatureAPI.ClientProfile {
        @Override
        public String getProperty(String name) {
            return properties.get(name);
        }
    }

    @Test
    void profileLinksAndWikiTilesFromProperties() {
        // The wiki property is read while JavaFXApplication is built, so it can be cleared right
        // after and still serve as the wiki base below.
        System.setProperty("launcher.link.wiki", "https://wiki.test/");
        JavaFXApplication app = new JavaFXApplication();
        System.clearProperty("launcher.link.wiki");
        // Values are trimmed, and a blank link counts as unset and falls back to the default
        // argument. The tile list yields faq and then mods, because entries are trimmed and
        // duplicates and empty entries are dropped.
        Profile profile = new Profile("DiscoTowns", Map.of("pc.url.support", " https://t.me/help ", "pc.url.vk", "  ",
                "pc.wiki.tiles", "faq, mods,faq,,", "pc.wiki.mods", "https://wiki.test/mods", "pc.wiki.faq.title", "Вопросы"));
        assertEquals("https://t.me/help", PcProfileLinks.url(profile, PcProfileLinks.SUPPORT, null));
        assertEquals("https://vk.com/x", PcProfileLinks.url(profile, PcProfileLinks.VK, "https://vk.com/x"));
        // faq has no URL property, so it takes the wiki base, and its title property replaces the
        // default title; mods keeps the default title and description and gets its own URL.
        assertEquals(List.of(new PcProfileLinks.WikiTile("faq", "Вопросы", "Ответы на частые вопросы", "https://wiki.test/"),
                new PcProfileLinks.WikiTile("mods", "Моды", "Что установлено в сборке", "https://wiki.test/mods")),
                PcProfileLinks.wikiTiles(app, profile));
        // A profile with no tile property gets the default tile ids, in order.
        assertEquals(PcProfileLinks.DEFAULT_WIKI_TILES, PcProfileLinks.wikiTiles(app, new Profile("Vanilla", Map.of()))
                .stream().map(PcProfileLinks.WikiTile::id).toList());
    }

    @Test
    void logCellsReusedForAnotherLevelDropTheTraceStyle() throws Exception {
        Stage stage = call(Stage::new);
        PcLogView log = call(() -> {
            PcLogView view = new PcLogView();
            stage.setScene(new Scene(view, 600, 300));
            stage.show();
            return view;
        });
        try {
            // One TRACE line and one INFO line, each in a cell styled by its level.
            log.append("[12:00:00] [main/TRACE]: Tick\n[12:00:01] [main/INFO]: Done\n");
            await(() -> log.lookupAll(".TRACE").size() == 1);
            run(() -> log.setLevel("INFO"));
            await(() -> log.lookupAll(".INFO").size() == 1);
            // After the level change, the cell that showed TRACE is reused for the INFO line and
            // must no longer carry the .TRACE class.
            assertTrue(call(() -> log.lookupAll(".TRACE").isEmpty()));
        } finally {
            run(stage::close);
        }
    }

    @Test
    void introLogoHoldsItsPopUntilItSettles() throws Exception {
        // Pulse time (ns), opacity and scale of the logo, one sample each pulse.
        List<double[]> samples = new CopyOnWriteArrayList<>();
        Region logo = new Region();
        logo.setPrefSize(120, 80);
        Stage stage = call(Stage::new);
        // Records a sample on every pulse, so the samples follow the frames the animation actually
        // ran on.
        AnimationTimer timer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                samples.add(new double[]{now, logo.getOpacity(), logo.getScaleX()});
            }
        };
        run(() -> {
            VBox root = new VBox(logo, new Label("Лаунчер"), new Label("Вход"));
            stage.setScene(new Scene(new StackPane(root), 600, 400));
            stage.show();
            timer.start();
            PcIntro.play(root, null, logo, root.getChildren().get(1), root.getChildren().get(2), List.of(), List.of());
        });
        // Longer than the 1050 ms at which the settle starts, so the whole held stretch gets
        // sampled.
        Thread.sleep(1300);
        run(() -> {
            timer.stop();
            stage.close();
        });
        // Time zero is the first pulse with the logo visible; the 720 to 1000 ms window below
        // keeps a margin inside 650 to 1050 for the gap between the animation's start and that
        // pulse.
        double start = samples.stream().filter(s -> s[1] > 0).findFirst().orElseThrow()[0];
        // The pop ends at 650 ms and the settle starts at 1050 ms: in between the logo keeps its peak.
        List<double[]> held = samples.stream().filter(s -> s[0] - start > 720e6 && s[0] - start < 1000e6).toList();
        assertFalse(held.isEmpty());
        // 1.18 is the peak scale the pop must hold, allowing 0.01 either way.
        for (double[] sample : held) assertEquals(1.18, sample[2], 0.01);
    }

    /** Texts of the visible labels and buttons under root. */
    static List<String> texts(Node root) {
        List<String> out = new ArrayList<>();
        // An invisible subtree is skipped whole, so hidden rows and boxes add no text.
        if (!root.isVisible()) return out;
        if (root instanceof Labeled labeled && labeled.getText() != null) out.add(labeled.getText());
        // A ScrollPane's content is not among its unmodifiable children, so it is walked
        // separately.
        if (root instanceof ScrollPane scroll && scroll.getContent() != null) out.addAll(texts(scroll.getContent()));
        if (root instanceof Parent parent) for (Node child : parent.getChildrenUnmodifiable()) out.addAll(texts(child));
        return out;
    }
}
