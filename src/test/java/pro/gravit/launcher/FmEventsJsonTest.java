package pro.gravit.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestService;
import pro.gravit.launcher.base.request.WebSocketEvent;
import pro.gravit.launcher.base.request.websockets.ClientWebSocketService;
import pro.gravit.launcher.base.request.websockets.StdWebSocketService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class FmEventsJsonTest {
    /** The stand-in's request service with its link replaced by a server answering each frame in place. */
    static final class Answering extends StdWebSocketService {
        final List<JsonObject> sent = new ArrayList<>();

        Answering() {
            super(URI.create("ws://127.0.0.1:9/api"));
        }

        void push(String frame) {
            onMessage(frame);
        }

        @Override
        protected CompletableFuture<Void> connect() {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        protected CompletableFuture<WebSocket> send(String text) {
            JsonObject request = JsonParser.parseString(text).getAsJsonObject();
            sent.add(request);
            String uuid = request.get("requestUUID").getAsString();
            onMessage(switch (request.get("type").getAsString()) {
                case "fmStats" -> "{\"type\":\"fmStats\",\"requestUUID\":\"" + uuid + "\",\"servers\":[{\"name\":\"Steve\","
                        + "\"server\":\"Towny\",\"status\":\"vip\",\"playTime\":\"12h\"}]}";
                case "fmDevicePoll" -> "{\"type\":\"fmDevicePoll\",\"requestUUID\":\"" + uuid + "\",\"status\":\"pending\",\"interval\":5}";
                default -> "{\"type\":\"error\",\"requestUUID\":\"" + uuid + "\",\"error\":\"unknown\"}";
            });
            return CompletableFuture.completedFuture(null);
        }
    }

    @Test
    void requestsAndEventsRoundTrip() throws Exception {
        // The runtime names its own fm* types in the host's registry, as FmInfoSupport does for fmInfo.
        ClientWebSocketService.results.register("fmStats", FmStatsRequestEvent.class);
        ClientWebSocketService.results.register("fmDevicePoll", DevicePollEvent.class);
        ClientWebSocketService.results.register("fmPrintsWatch", PrintsWatchEvent.class);
        ClientWebSocketService.results.register("fmResetStart", FmResetStartEvent.class);
        Answering service = new Answering();
        Request.setRequestService(service);

        FmStatsRequestEvent stats = new FmStatsRequest().request();
        assertEquals(List.of(new FmServerStats("Steve", "Towny", "vip", null, "12h", null, null)), stats.servers);
        DevicePollEvent poll = new FmDevicePollRequest("ABCD-1234").request();
        assertEquals("pending", poll.status);
        assertEquals(5, poll.interval);
        assertEquals("ABCD-1234", service.sent.get(1).get("deviceCode").getAsString());
        assertEquals("fmDevicePoll", service.sent.get(1).get("type").getAsString());

        // Pushed events reach the handlers as their own classes.
        List<WebSocketEvent> pushed = new ArrayList<>();
        service.registerEventHandler(new RequestService.EventHandler() {
            @Override
            public <T extends WebSocketEvent> boolean eventHandle(T event) {
                pushed.add(event);
                return false;
            }
        });
        service.push("{\"type\":\"fmPrintsWatch\",\"prints\":{\"hwid\":\"a1\"}}");
        service.push("{\"type\":\"fmResetStart\",\"value\":{\"step\":2}}");
        assertEquals("a1", assertInstanceOf(PrintsWatchEvent.class, pushed.get(0)).prints.get("hwid"));
        assertEquals(2, assertInstanceOf(FmResetStartEvent.class, pushed.get(1)).value.get("step").getAsInt());

        FmNews news = ClientWebSocketService.gson.fromJson("{\"id\":\"7\",\"title\":\"Вайп\",\"server\":\"Towny\"}", FmNews.class);
        assertEquals("{\"id\":\"7\",\"title\":\"Вайп\",\"server\":\"Towny\"}", ClientWebSocketService.gson.toJson(news));
        LinkSegment link = ClientWebSocketService.gson.fromJson("{\"t\":\"сайт\",\"b\":true,\"href\":\"https://example.com\"}", LinkSegment.class);
        assertEquals("{\"t\":\"сайт\",\"b\":true,\"i\":false,\"u\":false,\"href\":\"https://example.com\"}", ClientWebSocketService.gson.toJson(link));
    }
}
