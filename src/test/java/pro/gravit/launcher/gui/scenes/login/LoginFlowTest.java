package pro.gravit.launcher.gui.scenes.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pro.gravit.launcher.base.Launcher;
import pro.gravit.launcher.base.events.request.GetAvailabilityAuthRequestEvent;
import pro.gravit.launcher.base.request.auth.details.AuthLoginOnlyDetails;
import pro.gravit.launcher.base.request.auth.details.AuthPasswordDetails;
import pro.gravit.launcher.core.api.method.password.AuthPlainPassword;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.scenes.login.methods.AbstractAuthMethod;
import stubs.launchserver.LaunchServerStub;

/** The launcher's login scene against the LaunchServer stand-in on loopback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginFlowTest {
    private static LaunchServerStub server;
    private static JavaFXApplication app;

    @BeforeAll
    static void startLauncher() throws Exception {
        Path data = Files.createTempDirectory("launchserver");
        Files.copy(Path.of("stubs/launchserver-data/accounts.json"), data.resolve("accounts.json"));
        Files.createDirectories(data.resolve("profiles"));
        Files.copy(Path.of("stubs/launchserver-data/profiles/discotowns.json"), data.resolve("profiles/discotowns.json"));
        server = new LaunchServerStub(data).start(0);
        System.setProperty("launcher.address", "ws://127.0.0.1:" + server.port() + "/api");
        System.setProperty("launcher.dataDir", Files.createTempDirectory("launcher").toString());
        // The config is read once per JVM; drop one another test may have read before the address was set.
        var config = Launcher.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started the toolkit in this JVM
        }
        app = new JavaFXApplication();
        app.init();
        fx(() -> app.start(new Stage()));
    }

    @AfterAll
    static void stop() throws Exception {
        fx(() -> app.getMainStage().getStage().close());
        server.stop();
    }

    @Test
    @Order(1)
    void wrongThenRightPasswordOpensServerMenuAndServerLogoutReturns() throws Exception {
        await(() -> !node("#authButton").isDisabled());
        fx(() -> {
            ((TextField) node("#login")).setText("   ");
            ((Button) node("#authButton")).fire();
        });
        assertEquals("Введите логин", fxGet(() -> ((Label) node("#authError")).getText()));
        fx(() -> {
            ((TextField) node("#login")).setText("test");
            ((TextField) node("#password")).setText("wrong-password");
            ((Button) node("#authButton")).fire();
        });
        await(() -> "Неверный логин или пароль".equals(((Label) node("#authError")).getText()));
        assertTrue(fxGet(() -> node("#authError").isVisible()));

        fx(() -> {
            ((TextField) node("#password")).setText("test123");
            ((Button) node("#authButton")).fire();
        });
        await(() -> app.getMainStage().getScene() == app.gui.serverMenuScene);
        assertEquals("test", app.authService.getUsername());
        assertEquals("DiscoTowns", fxGet(() -> ((Label) node("#serverTitle")).getText()));
        assertEquals("test", fxGet(() -> ((Label) node("#nickname")).getText()));
        assertTrue(app.runtimeSettings.oauthAccessToken != null);

        // The server ends the session: its exit event brings the login scene back.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port()
                + "/webapi/kick?username=test")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        await(() -> app.getMainStage().getScene() == app.gui.loginScene);
        assertSame(null, app.runtimeSettings.oauthAccessToken);
    }

    @Test
    @Order(2)
    void loginOnlyFirstStepThenPasswordStep() throws Exception {
        GetAvailabilityAuthRequestEvent.AuthAvailability method = new GetAvailabilityAuthRequestEvent.AuthAvailability();
        method.name = "two-step";
        method.details = List.of(new AuthLoginOnlyDetails(), new AuthPasswordDetails());
        Pane layout = fxGet(() -> new FXMLLoader(JavaFXApplication.getResourceURL("scenes/login/login.fxml")).load());
        AuthFlow flow = fxGet(() -> new AuthFlow(layout));
        CompletableFuture<AbstractAuthMethod.Credentials> input = fxGet(() -> flow.collect(method));
        // The first step asks for the login only.
        assertEquals(false, fxGet(() -> layout.lookup("#passwordBox").isVisible()));
        fx(() -> {
            ((TextField) layout.lookup("#login")).setText("player");
            ((Button) layout.lookup("#authButton")).fire();
        });
        assertEquals(true, fxGet(() -> layout.lookup("#passwordBox").isVisible()));
        fx(() -> {
            ((TextField) layout.lookup("#password")).setText("pw");
            ((Button) layout.lookup("#authButton")).fire();
        });
        AbstractAuthMethod.Credentials credentials = input.get(5, TimeUnit.SECONDS);
        assertEquals("player", credentials.login());
        assertEquals(new AuthPlainPassword("pw"), credentials.password());
    }

    @Test
    @Order(3)
    void registerShowsTakenNameThenFillsTheLoginForm() throws Exception {
        await(() -> !node("#authButton").isDisabled());
        fx(() -> {
            Node link = node("#createAccount");
            Event.fireEvent(link, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            ((TextField) node("#regLogin")).setText("test");
            ((TextField) node("#regPassword")).setText("secret1");
            ((TextField) node("#regPasswordConfirm")).setText("secret1");
            ((Button) node("#registerButton")).fire();
        });
        await(() -> "Логин уже занят".equals(((Label) node("#registerErrorLabel")).getText()));
        fx(() -> {
            ((TextField) node("#regLogin")).setText("newbie_1");
            ((TextField) node("#regPassword")).setText("secret1");
            ((TextField) node("#regPasswordConfirm")).setText("secret1");
            ((Button) node("#registerButton")).fire();
        });
        await(() -> node("#loginFormPane").isVisible() && "newbie_1".equals(((TextField) node("#login")).getText()));
    }

    @Test
    @Order(4)
    void footerGoesOfflineWhenTheServerStops() throws Exception {
        // A footer of its own: the window itself may swap in the outage screen when the server stops.
        Pane footer = fxGet(() -> {
            Pane root = new FXMLLoader(JavaFXApplication.getResourceURL("components/footer.fxml")).load();
            new javafx.scene.Scene(root);
            return root;
        });
        await(() -> "Онлайн режим".equals(((Label) footer.lookup("#modeLabel")).getText()));
        server.stop();
        await(() -> "Оффлайн режим".equals(((Label) footer.lookup("#modeLabel")).getText()));
    }

    private static Node node(String selector) {
        return app.getMainStage().getScene().getLayout().lookup(selector);
    }

    private interface FxAction {
        void run() throws Exception;
    }

    private interface FxCall<T> {
        T call() throws Exception;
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
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!fxGet(condition::getAsBoolean)) {
            if (System.nanoTime() > end) throw new AssertionError("Condition not met in 20 s");
            Thread.sleep(100);
        }
    }
}
