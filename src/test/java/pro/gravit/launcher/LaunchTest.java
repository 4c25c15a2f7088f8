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
import java.util.concurrent.CompletableFuture;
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
import org.junit.jupiter.api.Test;

import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.base.request.update.ProfilesRequest;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.pc.PcI18n;
import pro.gravit.launcher.gui.scenes.disco.DiscoUpdateScene;
import pro.gravit.launcher.gui.service.LaunchService;
import pro.gravit.utils.helper.IOHelper;
import stubs.launchserver.LaunchServerStub;

/** Play: the update against the LaunchServer stand-in, the client start, and the debug scene. */
class LaunchTest {
    static final Path SERVER_DATA = Path.of("stubs/launchserver-data");
    static LaunchServerStub server;
    static JavaFXApplication app;
    static Path dataDir;

    @BeforeAll
    static void startLauncher() throws Exception {
        dataDir = Files.createTempDirectory("launch-test");
        System.setProperty("launcher.dataDir", dataDir.toString());
        server = new LaunchServerStub(SERVER_DATA).start(0);
        FxTestSupport.useLaunchServer("ws://localhost:" + server.port() + "/api");
        app = call(JavaFXApplication::new);
        app.init();
        run(() -> app.start(new Stage()));
        app.profilesService.setProfiles(new ProfilesRequest().request().profiles);
    }

    @AfterAll
    static void stopLauncher() throws Exception {
        run(() -> app.getMainStage().getStage().hide());
        server.stop();
        System.clearProperty("launcher.dataDir");
        System.clearProperty("launcher.address");
        deleteTree(dataDir);
    }

    /** The game clients the tests (and the launcher) start run in the data folder: they end before it goes. */
    @AfterEach
    void awaitClients() throws Exception {
        FxTestSupport.awaitChildProcesses();
    }

    @Test
    void playDownloadsTheFilesOnceThenStartsTheClient() throws Exception {
        Path dir = dataDir.resolve("clients/discotowns");
        deleteTree(dir);
        LaunchService.ClientInstance instance = launch("DiscoTowns");
        Path motd = dir.resolve("motd.txt");
        assertEquals(Files.readString(SERVER_DATA.resolve("files/discotowns/motd.txt")), Files.readString(motd));
        await(() -> "100%".equals(text("#downloadPercent")), "100%");
        assertTrue(text("#downloadMetrics").matches("\\d+\\.\\d / \\d+\\.\\d MB  ·  \\d+\\.\\d MB/s"), text("#downloadMetrics"));
        FileTime downloaded = Files.getLastModifiedTime(motd);

        launch("DiscoTowns");
        await(() -> "Файлы клиента актуальны".equals(text("#downloadStatus")), "nothing to download");
        assertEquals(downloaded, Files.getLastModifiedTime(motd));

        instance.start().get(10, TimeUnit.SECONDS);
        instance.getOnWriteParamsFuture().get(10, TimeUnit.SECONDS);
        assertTrue(Files.readString(dir.resolve(LaunchService.PARAMS_FILE)).contains("\"profile\": \"DiscoTowns\""));
    }

    @Test
    void updateReplacesChangedFilesRefusesA404AndGivesTheClientItsMemory() throws Exception {
        launch("DiscoTowns");
        Path motd = dataDir.resolve("clients/discotowns/motd.txt");
        String original = Files.readString(motd);
        // Same size, other content: only the SHA-1 tells them apart.
        Files.writeString(motd, "x".repeat(original.getBytes(StandardCharsets.UTF_8).length));
        ClientProfile discoTowns = select("DiscoTowns");
        app.runtimeSettings.getProfileSettings(discoTowns.getUUID()).ram = 256;
        LaunchService.ClientInstance instance = launch("DiscoTowns");
        assertEquals(original, Files.readString(motd));

        Process client = instance.startProcess(ProcessBuilder.Redirect.PIPE);
        String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(output.contains("-Xmx256M"), output);
        app.runtimeSettings.getProfileSettings(discoTowns.getUUID()).ram = 0;

        // The listed file that the server does not have: one notification, back to the scene before.
        run(() -> app.getMainStage().setScene(app.gui.loginScene));
        select("Vanilla");
        CompletableFuture<LaunchService.ClientInstance> failed = app.launchService.launchClient();
        await(() -> call(() -> app.getMainStage().getScene() == app.gui.loginScene), "back to the scene before");
        String url = "http://localhost:" + server.port() + "/files/vanilla/mods/missing-mod.jar";
        await(() -> windowTexts().contains("Не удалось скачать " + url + " (код 404)"), "404 notification");
        assertEquals(1, windowTexts().stream().filter(t -> t.startsWith("Не удалось скачать")).count());
        assertFalse(failed.isDone());
        assertTrue(call(() -> app.gui.updateScene.getLayout().lookup("#progress").getStyleClass().contains("progressError")));
    }

    @Test
    void debugSceneShowsTheLiveLogFiltersKillAndCrash() throws Exception {
        ClientProfile discoTowns = select("DiscoTowns");
        app.runtimeSettings.getProfileSettings(discoTowns.getUUID()).debug = true;
        LaunchService.ClientInstance instance = launch("DiscoTowns");
        app.runtimeSettings.getProfileSettings(discoTowns.getUUID()).debug = false;
        assertTrue(instance.getSettings().debug);
        DebugScene debug = app.gui.debugScene;
        run(() -> {
            app.getMainStage().setScene(debug);
            debug.onClientInstance(instance);
        });
        await(() -> PcI18n.t("runtime.pc.debug.clientClosed").equals(text("#dbgState")), "client closed");
        assertTrue(call(() -> debug.session.getLogText()).contains("Game client stand-in starting"));
        assertEquals("DiscoTowns", text("#dbgServer"));

        fire("#fWarn");
        assertEquals(List.of("Resource pack not found, using the default one"), shownLines());
        fire("#fAll");
        TextField search = (TextField) node("#dbgSearch");
        run(() -> search.setText("TEXTURE"));
        assertEquals(2, shownLines().size(), shownLines().toString());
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
        assertTrue(debug.session.isRunning());
        fire("#dbgKill");
        await(() -> PcI18n.t("runtime.pc.debug.clientClosed").equals(text("#dbgState")), "client killed");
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
        await(() -> debug.session != crashed && PcI18n.t("runtime.pc.debug.clientClosed").equals(text("#dbgState")), "restarted client closed");
        assertFalse(node("#crash").isVisible());
    }

    static LaunchService.ClientInstance launch(String title) throws Exception {
        select(title);
        // As the server menu's Play does.
        run(() -> app.gui.updateScene = new DiscoUpdateScene(app));
        return app.launchService.launchClient().get(30, TimeUnit.SECONDS);
    }

    static ClientProfile select(String title) {
        ClientProfile profile = app.profilesService.getProfiles().stream().filter(p -> title.equals(p.getTitle())).findFirst().orElseThrow();
        app.profilesService.setProfile(profile);
        return profile;
    }

    static Process client(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(IOHelper.resolveJavaBin(null).toString(), "-cp",
                System.getProperty("java.class.path"), "stubs.client.GameClientStub"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    static Node node(String selector) throws Exception {
        return call(() -> app.getMainStage().getScene().getLayout().lookup(selector));
    }

    static String text(String selector) throws Exception {
        return call(() -> ((Labeled) app.getMainStage().getScene().getLayout().lookup(selector)).getText());
    }

    static void fire(String selector) throws Exception {
        run(() -> ((ButtonBase) app.getMainStage().getScene().getLayout().lookup(selector)).fire());
    }

    static List<String> shownLines() throws Exception {
        Node logHost = node("#logHost");
        return call(() -> ((ListView<?>) logHost.lookup(".list-view")).getItems().stream()
                .map(line -> line.toString().replaceFirst("^Line\\[.*, text=(.*)]$", "$1")).toList());
    }

    static List<String> windowTexts() throws Exception {
        return call(() -> texts(app.getMainStage().getStage().getScene().getRoot()));
    }

    static List<String> texts(Node root) {
        List<String> out = new ArrayList<>();
        if (root instanceof Labeled labeled && labeled.getText() != null) out.add(labeled.getText());
        if (root instanceof Parent parent) for (Node child : parent.getChildrenUnmodifiable()) out.addAll(texts(child));
        return out;
    }
}
