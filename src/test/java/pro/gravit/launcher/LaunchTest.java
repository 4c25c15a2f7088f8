package pro.gravit.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.gravit.launcher.FxTestSupport.await;
import static pro.gravit.launcher.FxTestSupport.call;
import static pro.gravit.launcher.FxTestSupport.deleteTree;
import static pro.gravit.launcher.FxTestSupport.run;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.config.RuntimeSettings;
import pro.gravit.launcher.gui.pc.PcI18n;
import pro.gravit.launcher.gui.service.LaunchService;
import pro.gravit.utils.helper.IOHelper;
import stubs.launchserver.LaunchServerStub;

/**
 * Play on the server menu, as the player starts it: the update against the LaunchServer stand-in, the
 * client start, and the debug scene. The plain Play ends the JavaFX toolkit (the launcher exits), so it
 * comes last; each test class runs in a JVM of its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaunchTest {
    static final Path SERVER_DATA = Path.of("stubs/launchserver-data");
    static LaunchServerStub server;
    static JavaFXApplication app;
    static Path data;
    static Path dataDir;
    /**
     * The profile file in the temp copy, which the first test rewrites.
     */
    static Path profileJson;

    @BeforeAll
    static void startLauncher() throws Exception {
        // A fresh launcher data folder, so client files start from nothing.
        dataDir = Files.createTempDirectory("launch-test");
        System.setProperty("launcher.dataDir", dataDir.toString());
        // A copy of the profiles a test may change; the files are the stand-in's own.
        data = FxTestSupport.serverData("discotowns");
        // The client files are linked, not copied. The absolute target keeps the link valid from
        // inside the temp folder.
        Files.createSymbolicLink(data.resolve("files"), SERVER_DATA.resolve("files").toAbsolutePath());
        profileJson = data.resolve("profiles/discotowns.json");
        // The address is set before init so that the launcher reads it.
        server = new LaunchServerStub(data).start(0);
        FxTestSupport.useLaunchServer("ws://localhost:" + server.port() + "/api");
        FxTestSupport.startFx();
        app = new JavaFXApplication();
        // init runs on the test thread and start runs on the FX thread.
        app.init();
        run(() -> app.start(new Stage()));
        // The fields are filled only after the auth button is enabled, which marks the form as
        // ready.
        await(() -> !node("#authButton").isDisabled(), "login form");
        run(() -> {
            ((TextField) node("#login")).setText("test");
            ((TextField) node("#password")).setText("test123");
            ((ButtonBase) node("#authButton")).fire();
        });
        // The sign-in happens once, and every test starts from this server menu.
        await(() -> app.getMainStage().getScene() == app.gui.serverMenuScene, "server menu");
    }

    @AfterAll
    static void stopLauncher() throws Exception {
        // The server stops before the folders it serves from are deleted.
        server.stop();
        System.clearProperty("launcher.dataDir");
        System.clearProperty("launcher.address");
        deleteTree(dataDir);
        deleteTree(data);
    }

    /** The game clients the tests (and the launcher) start run in the data folder: they end before it goes. */
    @AfterEach
    void awaitClients() throws Exception {
        FxTestSupport.awaitChildProcesses();
    }

    @Test
    @Order(1)
    void aFileTheServerListsButDoesNotHaveFailsTheUpdateOnce() throws Exception {
        String profile = Files.readString(profileJson);
        // With text inserted after the first brace, the profile lists a 2048-byte file the server
        // does not have, so its download answers 404.
        Files.writeString(profileJson, profile.replaceFirst("\\{", "{\"listedFiles\": [{\"path\": \"mods/missing-mod.jar\", \"size\": 2048, \"sha1\": \"00\"}],"));
        try {
            fire("#play");
            String url = "http://localhost:" + server.port() + "/files/discotowns/mods/missing-mod.jar";
            await(() -> windowTexts().contains("Не удалось скачать " + url + " (код 404)"), "404 notification");
        } finally {
            // Restored in finally, so later tests see the original profile even if the wait times
            // out.
            Files.writeString(profileJson, profile);
        }
        await(() -> app.getMainStage().getScene() == app.gui.serverMenuScene, "back to the server menu");
        // Exactly one download failure text is in the window.
        assertEquals(1, windowTexts().stream().filter(t -> t.startsWith("Не удалось скачать")).count());
        // The update scene keeps its error style after the return to the menu.
        assertTrue(call(() -> app.gui.updateScene.getLayout().lookup("#progress").getStyleClass().contains("progressError")));
        // Play is enabled again after the failed update.
        assertFalse(node("#play").isDisabled());
    }

    @Test
    @Order(2)
    void debugPlayUpdatesAndShowsTheLiveLogWithFiltersKillAndCrash() throws Exception {
        Path motd = dataDir.resolve("clients/discotowns/motd.txt");
        String original = Files.readString(SERVER_DATA.resolve("files/discotowns/motd.txt"));
        // Same size, other content: only the SHA-1 tells them apart.
        Files.writeString(motd, "x".repeat(original.getBytes(StandardCharsets.UTF_8).length));
        // Settings are kept per profile UUID. debug and ram are set back after the wait, so the
        // last test plays normally.
        RuntimeSettings.ProfileSettings settings = app.runtimeSettings.getProfileSettings(app.profilesService.getProfile().getUUID());
        settings.debug = true;
        settings.ram = 256;
        fire("#play");
        DebugScene debug = app.gui.debugScene;
        await(() -> app.getMainStage().getScene() == debug && PcI18n.t("runtime.pc.debug.clientClosed").equals(text("#dbgState")), "client closed");
        settings.debug = false;
        settings.ram = 0;
        // The file with the wrong content was downloaded again.
        assertEquals(original, Files.readString(motd));
        Parent update = app.gui.updateScene.getLayout();
        assertEquals("100%", call(() -> ((Labeled) update.lookup("#downloadPercent")).getText()));
        String metrics = call(() -> ((Labeled) update.lookup("#downloadMetrics")).getText());
        // The metrics look like, for example, 1.2 / 3.4 MB  ·  0.5 MB/s.
        assertTrue(metrics.matches("\\d+\\.\\d / \\d+\\.\\d MB  ·  \\d+\\.\\d MB/s"), metrics);
        String log = call(() -> debug.session.getLogText());
        // ram 256 reaches the client as -Xmx256M.
        assertTrue(log.contains("Game client stand-in starting") && log.contains("-Xmx256M"), log);
        assertEquals("DiscoTowns", text("#dbgServer"));

        // With the warn filter, only the one warning line remains.
        fire("#fWarn");
        assertEquals(List.of("Resource pack not found, using the default one"), shownLines());
        fire("#fAll");
        TextField search = (TextField) node("#dbgSearch");
        // The search narrows the full log to the two lines that match TEXTURE.
        run(() -> search.setText("TEXTURE"));
        assertEquals(2, shownLines().size(), shownLines().toString());
        // The search is cleared before copying, so the copy is checked against the whole log.
        run(() -> search.setText(""));
        fire("#dbgCopy");
        assertEquals(call(() -> debug.session.getLogText()), call(() -> Clipboard.getSystemClipboard().getString()));

        // Kill asks first; the second click stops the client.
        run(() -> debug.startClient(session -> {
            debug.onClientStart();
            session.attach(client("--seconds", "30"));
        }));
        await(() -> PcI18n.t("runtime.pc.debug.clientRunning").equals(text("#dbgState")), "client running");
        fire("#dbgKill");
        assertEquals(PcI18n.t("runtime.pc.debug.confirmClose"), text("#dbgKill"));
        // The client is still running after the first click.
        assertTrue(debug.session.isRunning());
        fire("#dbgKill");
        await(() -> PcI18n.t("runtime.pc.debug.clientClosed").equals(text("#dbgState")), "client killed");
        // A killed client does not show the crash panel.
        assertFalse(node("#crash").isVisible());

        // Exit code 1: the crash panel shows the last error line.
        run(() -> debug.startClient(session -> {
            debug.onClientStart();
            session.attach(client("--exit-code", "1"));
        }));
        await(() -> node("#crash").isVisible(), "crash panel");
        assertEquals("java.lang.IllegalStateException: Failed to load texture: textures/block/missing.png", text("#crashText"));
        assertEquals(PcI18n.f("runtime.pc.debug.clientFailed", 1), text("#dbgState"));

        // Restart runs the launched client again in a fresh session.
        DebugSession crashed = debug.session;
        fire("#dbgMenu");
        // Waits for a new session whose client has closed.
        await(() -> debug.session != crashed && PcI18n.t("runtime.pc.debug.clientClosed").equals(text("#dbgState")), "restarted client closed");
        assertFalse(node("#crash").isVisible());
    }

    @Test
    @Order(3)
    void playWithNothingToUpdateStartsTheClientAndTheLauncherExits() throws Exception {
        // The time of motd.txt is kept to show that nothing is downloaded again.
        Path dir = dataDir.resolve("clients/discotowns");
        FileTime downloaded = Files.getLastModifiedTime(dir.resolve("motd.txt"));
        // Deleted, so the params file found later must come from this launch.
        Files.deleteIfExists(dir.resolve(LaunchService.PARAMS_FILE));
        // Replaces the debug scene from the last test with the server menu, where #play is.
        run(() -> app.getMainStage().setScene(app.gui.serverMenuScene));
        fire("#play");
        Path params = dir.resolve(LaunchService.PARAMS_FILE);
        boolean[] clientSeen = new boolean[1];
        // The launcher's FX thread ends after the client has started; its window can no longer be asked.
        until(() -> (clientSeen[0] |= ProcessHandle.current().descendants().findAny().isPresent())
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("JavaFX Application Thread")), "client started, launcher exited");
        // The params file names the DiscoTowns profile.
        assertTrue(Files.readString(params).contains("\"profile\": \"DiscoTowns\""));
        // The unchanged time shows there was nothing to update.
        assertEquals(downloaded, Files.getLastModifiedTime(dir.resolve("motd.txt")));
    }

    /**
     * Like FxTestSupport.await, but the condition runs on the calling thread, every 10 ms.
     */
    static void until(FxTestSupport.FxCall<Boolean> condition, String what) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(FxTestSupport.TIMEOUT_SECONDS);
        while (!condition.call()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    static Process client(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(IOHelper.resolveJavaBin(null).toString(), "-cp",
                System.getProperty("java.class.path"), "stubs.client.GameClientStub"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * Looks up in the current scene's layout, so only nodes of the shown scene are found.
     */
    static Node node(String selector) throws Exception {
        return call(() -> app.getMainStage().getScene().getLayout().lookup(selector));
    }

    static String text(String selector) throws Exception {
        return call(() -> ((Labeled) app.getMainStage().getScene().getLayout().lookup(selector)).getText());
    }

    static void fire(String selector) throws Exception {
        run(() -> ((ButtonBase) app.getMainStage().getScene().getLayout().lookup(selector)).fire());
    }

    /**
     * Each list item's toString is cut down to its text part, so Line[..., text=abc] becomes abc.
     */
    static List<String> shownLines() throws Exception {
        Node logHost = node("#logHost");
        return call(() -> ((ListView<?>) logHost.lookup(".list-view")).getItems().stream()
                .map(line -> line.toString().replaceFirst("^Line\\[.*, text=(.*)]$", "$1")).toList());
    }

    /**
     * Walks from the stage's scene root rather than from the current scene's layout.
     */
    static List<String> windowTexts() throws Exception {
        return call(() -> texts(app.getMainStage().getStage().getScene().getRoot()));
    }

    /**
     * Depth first: a node's own text comes before its children's, and null texts are skipped.
     */
    static List<String> texts(Node root) {
        List<String> out = new ArrayList<>();
        if (root instanceof Labeled labeled && labeled.getText() != null) out.add(labeled.getText());
        if (root instanceof Parent parent) for (Node child : parent.getChildrenUnmodifiable()) out.addAll(texts(child));
        return out;
    }
}
