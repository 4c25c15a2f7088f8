/*
 * Runs the real launcher window against a LaunchServerStub on loopback: sign-in, the theme a
 * profile picks, a toast, the close request, a kick, a server outage with its maintenance screen,
 * and a launcher started while the server is down. The three tests must run in their Order,
 * because they share the static app, server and port. The second test stops the server and starts
 * a new one on the same port, and the third closes the first window and opens a second launcher.
 * PcConnection and ClientService keep state for the whole JVM, so startApp clears that state by
 * reflection before each launcher starts, and stop puts it back for the test classes that run
 * later.
 */
package pro.gravit.launcher.gui.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.gravit.launcher.FxTestSupport.await;
import static pro.gravit.launcher.FxTestSupport.call;
import static pro.gravit.launcher.FxTestSupport.run;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javafx.animation.Timeline;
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
import pro.gravit.launcher.FxTestSupport;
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
        data = FxTestSupport.serverData("discotowns");
        // Port 0 picks a free port; the port is kept so that later restarts bind the same one the
        // launcher was pointed at.
        server = new LaunchServerStub(data).start(0);
        port = server.port();
        FxTestSupport.useLaunchServer("ws://127.0.0.1:" + port + "/api");
        // A fresh data directory, so settings saved by earlier runs do not shape this window.
        System.setProperty("launcher.dataDir", Files.createTempDirectory("launcher").toString());
        app = startApp();
    }

    @AfterAll
    static void stop() throws Exception {
        run(() -> app.getMainStage().getStage().close());
        resetConnectionWatch();
        // Puts back a fresh core API and the default locale, so later test classes in this JVM do
        // not inherit this window's state.
        LauncherAPIHolder.setCoreAPI(new RequestCoreFeatureAPIImpl());
        PcI18n.setLocale(Locale.getDefault());
        server.stop();
    }

    @Test
    @Order(1)
    void modernProfileThemesTheWindowToastsShowAndLogoutGoesClassic() throws Exception {
        login();
        // The profile signed in here must pick the modern theme, which shows both as a style class
        // on the root and as an added stylesheet.
        assertEquals(PcTheme.MODERN, PcTheme.current());
        assertTrue(call(() -> app.getMainStage().getStage().getScene().getRoot().getStyleClass().contains("theme-modern")));
        assertTrue(call(() -> app.getMainStage().getStage().getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("styles/theme-modern.css"))));

        app.messageManager.createNotification("Лаунчер", "Лог сохранён: latest.log");
        // createNotification must show up as a toast node with the success style somewhere in the
        // window's scene.
        await(() -> app.getMainStage().getStage().getScene().getRoot().lookup(".pc-toast-success") != null);

        // Close to tray is set, but this machine has no tray for it: the window closes as usual.
        app.runtimeSettings.globalSettings.closeToTray = true;
        WindowEvent close = new WindowEvent(app.getMainStage().getStage(), WindowEvent.WINDOW_CLOSE_REQUEST);
        run(() -> app.getMainStage().getStage().getOnCloseRequest().handle(close));
        // An event that is not consumed means the handler let the window close.
        assertFalse(close.isConsumed());

        // The server's web endpoint drops the session of user test; the launcher must fall back to
        // the login scene and the classic theme.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/webapi/kick?username=test"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        await(() -> app.getMainStage().getScene() == app.gui.loginScene);
        assertEquals(PcTheme.CLASSIC, PcTheme.current());
        assertFalse(call(() -> app.getMainStage().getStage().getScene().getRoot().getStyleClass().contains("theme-modern")));
    }

    @Test
    @Order(2)
    void serverStopShowsMaintenanceWithCountdownAndItsReturnBringsTheServerMenuBack() throws Exception {
        login();
        // The settings, the global ones too, are never replaced by the outage screen.
        run(() -> ((Button) node("#settings")).fire());
        // While the settings scene is shown, report must return false and leave the scene in
        // place.
        assertFalse(call(() -> PcConnection.report(app)));
        run(() -> ((Button) node("#back")).fire());
        // Stopping the server cuts the live connection, and that alone must bring up the
        // maintenance scene.
        server.stop();
        await(() -> app.getMainStage().getScene() == app.gui.maintenanceScene);
        int seconds = Integer.parseInt(call(() -> ((Label) node("#maintStatusNum")).getText()));
        // The countdown to the next check is in whole seconds and must lie between 1 and 15.
        assertTrue(seconds >= 1 && seconds <= 15, "countdown " + seconds);
        assertTrue(call(() -> node("#maintStatusNum").isVisible()));

        // Switching the language must relabel the screen at once, and switching back must mark the
        // Russian button as active.
        run(() -> ((Button) node("#langEn")).fire());
        assertEquals("Server unavailable: maintenance. Next check in ", call(() -> ((Label) node("#maintStatusPre")).getText()));
        assertEquals("Retry", call(() -> ((Button) node("#maintRetry")).getText()));
        run(() -> ((Button) node("#langRu")).fire());
        assertEquals("Сервер недоступен, идут техработы. Проверка через ", call(() -> ((Label) node("#maintStatusPre")).getText()));
        assertTrue(call(() -> node("#langRu").getStyleClass().contains("active")));

        run(() -> ((Button) node("#maintVk")).fire());
        // No link is set for this button, so it must answer with a notice in the window.
        await(() -> windowTexts().contains("Ссылка «ВКонтакте» не настроена"));

        // The same data and the same port, so the retry below reaches a server the launcher knows,
        // and the session survives, as isAuthorized confirms.
        server = new LaunchServerStub(data).start(port);
        run(() -> ((Button) node("#maintRetry")).fire());
        await(() -> app.getMainStage().getScene() == app.gui.serverMenuScene);
        assertTrue(app.authService.isAuthorized());
    }

    @Test
    @Order(3)
    void launcherStartedWhileTheServerIsDownStartsOfflineOnTheMaintenanceScreen() throws Exception {
        // The shared window is closed first, so only the offline launcher below is on screen.
        run(() -> app.getMainStage().getStage().close());
        server.stop();
        resetConnectionWatch();
        JavaFXApplication offline = startApp();
        try {
            assertTrue(PcConnection.startedOffline(offline));
            assertTrue(PcConnection.isActive());
            // A launcher whose first connection fails must open on the maintenance scene, with the
            // countdown shown.
            assertEquals(offline.gui.maintenanceScene, offline.getMainStage().getScene());
            assertTrue(call(() -> offline.gui.maintenanceScene.getLayout().lookup("#maintStatusNum").isVisible()));
        } finally {
            run(() -> {
                // Stops the maintenance screen's repeated checks before its window closes.
                offline.gui.maintenanceScene.stopChecks();
                offline.getMainStage().getStage().close();
            });
            // The server is restarted so that server.stop in stop finds one running.
            server = new LaunchServerStub(data).start(port);
        }
    }

    private static JavaFXApplication startApp() throws Exception {
        // Clears any connection watch left by an earlier window, so this launcher starts from a
        // blank state.
        resetConnectionWatch();
        JavaFXApplication started = new JavaFXApplication();
        started.init();
        // Sign-in news goes to this window only, not to those other test classes left open.
        var listeners = ClientService.class.getDeclaredField("listeners");
        // Keeps only this launcher's auth service in the singleton's listener list, so auth events
        // reach this window and no other open one.
        listeners.setAccessible(true);
        ((List<?>) listeners.get(ClientService.INSTANCE)).retainAll(List.of(started.authService));
        // start runs on the JavaFX thread and gets a fresh Stage each time.
        run(() -> started.start(new Stage()));
        return started;
    }

    /** PcConnection (like PcTheme) serves one window per JVM; other test classes' windows leave it installed. */
    private static void resetConnectionWatch() throws Exception {
        var heartbeat = PcConnection.class.getDeclaredField("heartbeat");
        heartbeat.setAccessible(true);
        // The heartbeat is a Timeline, so it is stopped on the JavaFX thread before the field is
        // cleared; if it were not stopped, it would keep firing for a window that is closed.
        if (heartbeat.get(null) instanceof Timeline timeline) run(timeline::stop);
        heartbeat.set(null, null);
        // Both flags go back to false, so isActive and startedOffline report only what the next
        // launcher does.
        setStatic(PcConnection.class, "active", false);
        setStatic(PcConnection.class, "offlineStart", false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        var field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void login() throws Exception {
        // Also waits for the button to be enabled, because firing a disabled button does nothing.
        await(() -> app.getMainStage().getScene() == app.gui.loginScene && !node("#authButton").isDisabled());
        run(() -> {
            ((TextField) node("#login")).setText("test");
            ((TextField) node("#password")).setText("test123");
            ((Button) node("#authButton")).fire();
        });
        await(() -> app.getMainStage().getScene() == app.gui.serverMenuScene);
    }

    private static Node node(String selector) {
        // Looks only in the current scene's layout, so it returns null for the ids of a scene that
        // is not on screen.
        return app.getMainStage().getScene().getLayout().lookup(selector);
    }

    private static String windowTexts() {
        StringBuilder texts = new StringBuilder();
        // Searches from the stage's root, not from the current scene's layout as node does, so
        // text anywhere in the window counts.
        for (Node label : app.getMainStage().getStage().getScene().getRoot().lookupAll(".label")) {
            texts.append(((Label) label).getText()).append('\n');
        }
        return texts.toString();
    }
}
