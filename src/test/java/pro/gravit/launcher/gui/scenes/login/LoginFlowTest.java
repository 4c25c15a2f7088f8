/*
 * Drives a real JavaFXApplication against a LaunchServerStub on a loopback port, with one launcher
 * and one server shared by all tests. The tests run in a fixed order because each one depends on
 * the state left by the last. Test 1 logs in and is kicked back to the login scene, and test 3
 * starts from that scene. Test 4 stops the server, so it must run last. Test 2 loads its own login
 * layout and never talks to the server. Every UI access goes through FxTestSupport's run or call,
 * and anything that needs the server's answer is polled with await.
 */
package pro.gravit.launcher.gui.scenes.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.gravit.launcher.FxTestSupport.await;
import static pro.gravit.launcher.FxTestSupport.call;
import static pro.gravit.launcher.FxTestSupport.run;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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

import pro.gravit.launcher.FxTestSupport;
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
    /**
     * Created once in startLauncher and shared by the ordered tests, so each test sees what the
     * previous one left behind.
     */
    private static LaunchServerStub server;
    private static JavaFXApplication app;

    @BeforeAll
    static void startLauncher() throws Exception {
        // Port 0 lets the server take a free port, which port() then reads back for the launcher's
        // WebSocket address.
        server = new LaunchServerStub(FxTestSupport.serverData("discotowns")).start(0);
        FxTestSupport.useLaunchServer("ws://127.0.0.1:" + server.port() + "/api");
        // Points the launcher's data at a new, empty temporary directory before the application is
        // created.
        System.setProperty("launcher.dataDir", Files.createTempDirectory("launcher").toString());
        // The FX toolkit must be running before the application is built and before its start is
        // run on the FX thread.
        FxTestSupport.startFx();
        app = new JavaFXApplication();
        app.init();
        run(() -> app.start(new Stage()));
    }

    @AfterAll
    static void stop() throws Exception {
        // The window is closed on the FX thread before the server goes down.
        run(() -> app.getMainStage().getStage().close());
        server.stop();
    }

    @Test
    @Order(1)
    void wrongThenRightPasswordOpensServerMenuAndServerLogoutReturns() throws Exception {
        // The login form can only be used once the button is enabled, so the test polls until then
        // before typing anything.
        await(() -> !node("#authButton").isDisabled());
        run(() -> {
            ((TextField) node("#login")).setText("   ");
            ((Button) node("#authButton")).fire();
        });
        // This is read straight after run, with no await: the blank login is rejected without
        // asking the server, unlike the wrong password below.
        assertEquals("Введите логин", call(() -> ((Label) node("#authError")).getText()));
        run(() -> {
            ((TextField) node("#login")).setText("test");
            ((TextField) node("#password")).setText("wrong-password");
            ((Button) node("#authButton")).fire();
        });
        // The wrong password needs a round trip to the server, so the test polls until the error
        // label shows the server's answer.
        await(() -> "Неверный логин или пароль".equals(((Label) node("#authError")).getText()));
        assertTrue(call(() -> node("#authError").isVisible()));

        run(() -> {
            ((TextField) node("#password")).setText("test123");
            ((Button) node("#authButton")).fire();
        });
        // A successful login switches the main stage to the server menu scene, which happens
        // asynchronously.
        await(() -> app.getMainStage().getScene() == app.gui.serverMenuScene);
        assertEquals("test", app.authService.getUsername());
        assertEquals("DiscoTowns", call(() -> ((Label) node("#serverTitle")).getText()));
        assertEquals("test", call(() -> ((Label) node("#nickname")).getText()));
        // Logging in stores an OAuth access token in the runtime settings.
        assertTrue(app.runtimeSettings.oauthAccessToken != null);

        // The server ends the session: its exit event brings the login scene back.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port()
                + "/webapi/kick?username=test")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        // The kick's HTTP response is discarded, because the scene change arrives later over the
        // WebSocket as an exit event.
        await(() -> app.getMainStage().getScene() == app.gui.loginScene);
        // Returning to the login scene also clears the stored access token.
        assertSame(null, app.runtimeSettings.oauthAccessToken);
    }

    @Test
    @Order(2)
    void loginOnlyFirstStepThenPasswordStep() throws Exception {
        // A method with two detail entries: a login-only step followed by a password step.
        GetAvailabilityAuthRequestEvent.AuthAvailability method = new GetAvailabilityAuthRequestEvent.AuthAvailability();
        method.name = "two-step";
        method.details = List.of(new AuthLoginOnlyDetails(), new AuthPasswordDetails());
        Pane layout = call(() -> new FXMLLoader(JavaFXApplication.getResourceURL("scenes/login/login.fxml")).load());
        // The flow is built on a freshly loaded login.fxml rather than the main window, so this
        // test never touches the server.
        AuthFlow flow = call(() -> new AuthFlow(layout));
        // collect returns at once with a future that completes only after every step of the method
        // has been answered.
        CompletableFuture<AbstractAuthMethod.Credentials> input = call(() -> flow.collect(method));
        // The first step asks for the login only.
        assertEquals(false, call(() -> layout.lookup("#passwordBox").isVisible()));
        run(() -> {
            ((TextField) layout.lookup("#login")).setText("player");
            ((Button) layout.lookup("#authButton")).fire();
        });
        assertEquals(true, call(() -> layout.lookup("#passwordBox").isVisible()));
        run(() -> {
            ((TextField) layout.lookup("#password")).setText("pw");
            ((Button) layout.lookup("#authButton")).fire();
        });
        // The timeout makes a flow stuck on a step fail within 5 seconds instead of hanging the
        // test.
        AbstractAuthMethod.Credentials credentials = input.get(5, TimeUnit.SECONDS);
        assertEquals("player", credentials.login());
        // The password comes back wrapped in an AuthPlainPassword and is compared with equals.
        assertEquals(new AuthPlainPassword("pw"), credentials.password());
    }

    @Test
    @Order(3)
    void registerShowsTakenNameThenFillsTheLoginForm() throws Exception {
        // This relies on test 1 having left the main stage on the login scene.
        await(() -> !node("#authButton").isDisabled());
        run(() -> {
            Node link = node("#createAccount");
            // The create-account link reacts to a mouse click rather than to fire(), so a
            // primary-button single click is dispatched to it directly.
            Event.fireEvent(link, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            ((TextField) node("#regLogin")).setText("test");
            ((TextField) node("#regPassword")).setText("secret1");
            ((TextField) node("#regPasswordConfirm")).setText("secret1");
            ((Button) node("#registerButton")).fire();
        });
        // "test" is the account that test 1 logged into, so registering it is refused by the
        // server.
        await(() -> "Логин уже занят".equals(((Label) node("#registerErrorLabel")).getText()));
        run(() -> {
            ((TextField) node("#regLogin")).setText("newbie_1");
            ((TextField) node("#regPassword")).setText("secret1");
            ((TextField) node("#regPasswordConfirm")).setText("secret1");
            ((Button) node("#registerButton")).fire();
        });
        // A successful registration shows the login form again with the new name already in its
        // login field.
        await(() -> node("#loginFormPane").isVisible() && "newbie_1".equals(((TextField) node("#login")).getText()));
    }

    @Test
    @Order(4)
    void footerGoesOfflineWhenTheServerStops() throws Exception {
        // A footer of its own: the window itself may swap in the outage screen when the server stops.
        Pane footer = call(() -> {
            // Loads a separate footer, so the check does not depend on which screen the main
            // window shows.
            Pane root = new FXMLLoader(JavaFXApplication.getResourceURL("components/footer.fxml")).load();
            // Wraps the root in a throwaway Scene, giving the footer a scene without adding it to
            // the main window.
            new javafx.scene.Scene(root);
            return root;
        });
        await(() -> "Онлайн режим".equals(((Label) footer.lookup("#modeLabel")).getText()));
        // This stops the server that every earlier test used, which is why this test carries the
        // last Order.
        server.stop();
        await(() -> "Оффлайн режим".equals(((Label) footer.lookup("#modeLabel")).getText()));
    }

    /**
     * Looks the selector up in whatever scene the main stage shows at the moment, so the same
     * selector can find different nodes after a scene switch.
     */
    private static Node node(String selector) {
        return app.getMainStage().getScene().getLayout().lookup(selector);
    }
}
