package pro.gravit.launcher.gui.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pro.gravit.launcher.ClientService;
import pro.gravit.launcher.base.Launcher;
import pro.gravit.launcher.base.request.RequestCoreFeatureAPIImpl;
import pro.gravit.launcher.core.api.LauncherAPIHolder;
import pro.gravit.launcher.gui.JavaFXApplication;
import stubs.launchserver.LaunchServerStub;

/** The window's outage screen, theme and toasts, against the LaunchServer stand-in on loopback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OutageFlowTest {
    private static Path data;
    private static int port;
    private static LaunchServerStub server;
    private static JavaFXApplication app;

    @BeforeAll
    static void startLauncher() throws Exception {
        data = Files.createTempDirectory("launchserver");
        Files.copy(Path.of("stubs/launchserver-data/accounts.json"), data.resolve("accounts.json"));
        Files.createDirectories(data.resolve("profiles"));
        Files.copy(Path.of("stubs/launchserver-data/profiles/discotowns.json"), data.resolve("profiles/discotowns.json"));
        server = new LaunchServerStub(data).start(0);
        port = server.port();
        System.setProperty("launcher.address", "ws://127.0.0.1:" + port + "/api");
        System.setProperty("launcher.dataDir", Files.createTempDirectory("launcher").toString());
        setStatic(Launcher.class, "config", null);
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started the toolkit in this JVM
        }
        // The test closes windows; the toolkit stays up for the next ones.
        Platform.setImplicitExit(false);
        app = startApp();
    }

    @AfterAll
    static void stop() throws Exception {
        fx(() -> app.getMainStage().getStage().close());
        resetConnectionWatch();
        LauncherAPIHolder.setCoreAPI(new RequestCoreFeatureAPIImpl());
        PcI18n.setLocale(Locale.getDefault());
        server.stop();
    }

    @Test
    @Order(1)
    void modernProfileThemesTheWindowToastsShowAndLogoutGoesClassic() throws Exception {
        login();
        assertEquals(PcTheme.MODERN, PcTheme.current());
        assertTrue(fxGet(() -> app.getMainStage().getStage().getScene().getRoot().getStyleClass().contains("theme-modern")));
        assertTrue(fxGet(() -> app.getMainStage().getStage().getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("styles/theme-modern.css"))));

        app.messageManager.createNotification("Лаунчер", "Лог сохранён: latest.log");
        await(() -> app.getMainStage().getStage().getScene().getRoot().lookup(".pc-toast-success") != null);

        // Close to tray is set, but this machine has no tray for it: the window closes as usual.
        app.runtimeSettings.globalSettings.closeToTray = true;
        WindowEvent close = new WindowEvent(app.getMainStage().getStage(), WindowEvent.WINDOW_CLOSE_REQUEST);
        fx(() -> app.getMainStage().getStage().getOnCloseRequest().handle(close));
        assertFalse(close.isConsumed());

        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/webapi/kick?username=test"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        await(() -> app.getMainStage().getScene() == app.gui.loginScene);
        assertEquals(PcTheme.CLASSIC, PcTheme.current());
        assertFalse(fxGet(() -> app.getMainStage().getStage().getScene().getRoot().getStyleClass().contains("theme-modern")));
    }

    @Test
    @Order(2)
    void serverStopShowsMaintenanceWithCountdownAndItsReturnBringsTheServerMenuBack() throws Exception {
        login();
        server.stop();
        await(() -> app.getMainStage().getScene() == app.gui.maintenanceScene);
        int seconds = Integer.parseInt(fxGet(() -> ((Label) node("#maintStatusNum")).getText()));
        assertTrue(seconds >= 1 && seconds <= 15, "countdown " + seconds);
        assertTrue(fxGet(() -> node("#maintStatusNum").isVisible()));

        fx(() -> ((Button) node("#langEn")).fire());
        assertEquals("Server unavailable: maintenance. Next check in ", fxGet(() -> ((Label) node("#maintStatusPre")).getText()));
        assertEquals("Retry", fxGet(() -> ((Button) node("#maintRetry")).getText()));
        fx(() -> ((Button) node("#langRu")).fire());
        assertEquals("Сервер недоступен, идут техработы. Проверка через ", fxGet(() -> ((Label) node("#maintStatusPre")).getText()));
        assertTrue(fxGet(() -> node("#langRu").getStyleClass().contains("active")));

        fx(() -> ((Button) node("#maintVk")).fire());
        await(() -> windowTexts().contains("Ссылка «ВКонтакте» не настроена"));

        server = new LaunchServerStub(data).start(port);
        fx(() -> ((Button) node("#maintRetry")).fire());
        await(() -> app.getMainStage().getScene() == app.gui.serverMenuScene);
        assertTrue(app.authService.isAuthorized());
    }

    @Test
    @Order(3)
    void launcherStartedWhileTheServerIsDownStartsOfflineOnTheMaintenanceScreen() throws Exception {
        fx(() -> app.getMainStage().getStage().close());
        server.stop();
        resetConnectionWatch();
        JavaFXApplication offline = startApp();
        try {
            assertTrue(PcConnection.startedOffline(offline));
            assertTrue(PcConnection.isActive());
            assertEquals(offline.gui.maintenanceScene, offline.getMainStage().getScene());
            assertTrue(fxGet(() -> offline.gui.maintenanceScene.getLayout().lookup("#maintStatusNum").isVisible()));
        } finally {
            fx(() -> {
                offline.gui.maintenanceScene.stopChecks();
                offline.getMainStage().getStage().close();
            });
            server = new LaunchServerStub(data).start(port);
        }
    }

    private static JavaFXApplication startApp() throws Exception {
        resetConnectionWatch();
        JavaFXApplication started = new JavaFXApplication();
        started.init();
        // Sign-in news goes to this window only, not to those other test classes left open.
        var listeners = ClientService.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(ClientService.INSTANCE)).retainAll(List.of(started.authService));
        fx(() -> started.start(new Stage()));
        return started;
    }

    /** PcConnection (like PcTheme) serves one window per JVM; other test classes' windows leave it installed. */
    private static void resetConnectionWatch() throws Exception {
        var heartbeat = PcConnection.class.getDeclaredField("heartbeat");
        heartbeat.setAccessible(true);
        if (heartbeat.get(null) instanceof Timeline timeline) fx(timeline::stop);
        heartbeat.set(null, null);
        setStatic(PcConnection.class, "active", false);
        setStatic(PcConnection.class, "offlineStart", false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        var field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void login() throws Exception {
        await(() -> app.getMainStage().getScene() == app.gui.loginScene && !node("#authButton").isDisabled());
        fx(() -> {
            ((TextField) node("#login")).setText("test");
            ((TextField) node("#password")).setText("test123");
            ((Button) node("#authButton")).fire();
        });
        await(() -> app.getMainStage().getScene() == app.gui.serverMenuScene);
    }

    private static Node node(String selector) {
        return app.getMainStage().getScene().getLayout().lookup(selector);
    }

    private static String windowTexts() {
        StringBuilder texts = new StringBuilder();
        for (Node label : app.getMainStage().getStage().getScene().getRoot().lookupAll(".label")) {
            texts.append(((Label) label).getText()).append('\n');
        }
        return texts.toString();
    }

    private interface FxCall<T> {
        T call() throws Exception;
    }

    private interface FxAction {
        void run() throws Exception;
    }

    private static void fx(FxAction action) throws Exception {
        fxGet(() -> {
            action.run();
            return null;
        });
    }

    private static <T> T fxGet(FxCall<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(25);
        while (!fxGet(condition::getAsBoolean)) {
            if (System.nanoTime() > end) throw new AssertionError("Condition not met in 25 s");
            Thread.sleep(100);
        }
    }
}
