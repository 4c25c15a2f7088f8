package pro.gravit.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.websocket.WsContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pro.gravit.launcher.base.events.request.AuthRequestEvent;
import pro.gravit.launcher.base.events.request.ExitRequestEvent;
import pro.gravit.launcher.base.events.request.UpdateListRequestEvent;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestException;
import pro.gravit.launcher.base.request.RequestService;
import pro.gravit.launcher.base.request.WebSocketEvent;
import pro.gravit.launcher.base.request.auth.AuthRequest;
import pro.gravit.launcher.base.request.update.UpdateListRequest;
import pro.gravit.launcher.base.request.websockets.StdWebSocketService;
import pro.gravit.launcher.core.api.LauncherAPIHolder;
import pro.gravit.launcher.core.api.method.AuthMethod;
import pro.gravit.launcher.core.api.method.password.AuthPlainPassword;

/** The launcher's requests over the WebSocket link, against a loopback server the test starts. */
class LauncherLinkTest {
    private final List<WsContext> clients = new CopyOnWriteArrayList<>();
    private final List<JsonObject> held = new ArrayList<>();
    private Javalin server;

    @AfterEach
    void stop() {
        Request.setRequestService(null);
        if (server != null) server.stop();
    }

    private Javalin start(int port) {
        return Javalin.create().ws("/api", ws -> {
            ws.onConnect(clients::add);
            ws.onMessage(ctx -> answer(ctx, JsonParser.parseString(ctx.message()).getAsJsonObject()));
        }).start("127.0.0.1", port);
    }

    private void answer(WsContext ctx, JsonObject request) {
        String uuid = request.get("requestUUID").getAsString();
        switch (request.get("type").getAsString()) {
            case "getAvailabilityAuth" -> ctx.send("{\"type\":\"getAvailabilityAuth\",\"requestUUID\":\"" + uuid
                    + "\",\"list\":[{\"name\":\"std\",\"displayName\":\"Логин и пароль\",\"visible\":true,"
                    + "\"details\":[{\"type\":\"password\"}]}],\"features\":0}");
            case "auth" -> {
                JsonObject password = request.getAsJsonObject("password");
                boolean right = "plain".equals(password.get("type").getAsString())
                        && "secret".equals(password.get("password").getAsString());
                ctx.send(right
                        ? "{\"type\":\"auth\",\"requestUUID\":\"" + uuid + "\",\"playerProfile\":{\"username\":\""
                          + request.get("login").getAsString() + "\"},\"accessToken\":\"t\"}"
                        : "{\"type\":\"error\",\"requestUUID\":\"" + uuid + "\",\"error\":\"Неверный логин или пароль\"}");
            }
            // The first listing waits for the second and is answered after it.
            case "updateList" -> {
                held.add(request);
                if (held.size() < 2) return;
                for (JsonObject r : held.reversed())
                    ctx.send("{\"type\":\"updateList\",\"requestUUID\":\"" + r.get("requestUUID").getAsString()
                            + "\",\"dirName\":\"" + r.get("dirName").getAsString() + "\",\"url\":\"u/\",\"files\":[]}");
                held.clear();
            }
            default -> ctx.send("{\"type\":\"error\",\"requestUUID\":\"" + uuid + "\",\"error\":\"unknown\"}");
        }
    }

    @Test
    void repliesErrorsEventsAndLostLink() throws Exception {
        server = start(0);
        int port = server.port();
        StdWebSocketService service = StdWebSocketService.initWebSockets("ws://127.0.0.1:" + port + "/api")
                .get(10, TimeUnit.SECONDS);
        Request.setRequestService(service);
        List<WebSocketEvent> events = new CopyOnWriteArrayList<>();
        service.registerEventHandler(new RequestService.EventHandler() {
            @Override
            public <T extends WebSocketEvent> boolean eventHandle(T event) {
                events.add(event);
                return false;
            }
        });

        // The server's methods, as the first commit's AuthMethodJson describes them.
        List<AuthMethod> methods = LauncherAPIHolder.core().getAuthMethods().get(10, TimeUnit.SECONDS);
        assertEquals("{\"name\":\"std\",\"displayName\":\"Логин и пароль\",\"visible\":true,\"steps\":[{\"type\":\"password\"}]}",
                AuthMethodJson.toJson(methods.get(0)).toString());

        // Replies answered out of order reach their own requests.
        CompletableFuture<UpdateListRequestEvent> a = service.request(new UpdateListRequest("a"));
        CompletableFuture<UpdateListRequestEvent> b = service.request(new UpdateListRequest("b"));
        assertEquals("a", a.get(10, TimeUnit.SECONDS).dirName);
        assertEquals("b", b.get(10, TimeUnit.SECONDS).dirName);

        // The credential AuthMethodJson reads from the form goes out as a typed password.
        var secret = AuthMethodJson.passwordFromJson(JsonParser.parseString("[{\"type\":\"password\",\"value\":\"secret\"}]").getAsJsonArray());
        AuthRequestEvent auth = new AuthRequest("player", secret, "std", true, AuthRequest.ConnectTypes.CLIENT).request();
        assertEquals("player", auth.playerProfile.username);
        RequestException refused = assertThrows(RequestException.class, () ->
                new AuthRequest("player", new AuthPlainPassword("wrong"), "std", true, AuthRequest.ConnectTypes.CLIENT).request());
        assertEquals("Неверный логин или пароль", refused.getMessage());

        // An event the server pushes reaches the handler.
        clients.getFirst().send("{\"type\":\"exit\",\"reason\":\"SERVER\"}");
        long deadline = System.currentTimeMillis() + 10_000;
        while (events.stream().noneMatch(e -> e instanceof ExitRequestEvent exit && exit.reason == ExitRequestEvent.ExitReason.SERVER)) {
            assertTrue(System.currentTimeMillis() < deadline, "exit event not handled: " + events);
            Thread.sleep(20);
        }

        // Server gone: the close callback runs and requests fail as "Connection failed".
        CompletableFuture<Boolean> closed = new CompletableFuture<>();
        service.onCloseCallback = (code, reason, local) -> closed.complete(local);
        server.stop();
        assertFalse(closed.get(10, TimeUnit.SECONDS));
        assertTrue(service.isClosed());
        ExecutionException down = assertThrows(ExecutionException.class,
                () -> LauncherAPIHolder.core().getAuthMethods().get(15, TimeUnit.SECONDS));
        assertInstanceOf(RequestException.class, down.getCause());
        assertEquals("Connection failed", down.getCause().getMessage());

        // Server back on the same address: the next request opens the link again.
        server = start(port);
        assertEquals(1, LauncherAPIHolder.core().getAuthMethods().get(15, TimeUnit.SECONDS).size());
        assertFalse(service.isClosed());
    }
}
