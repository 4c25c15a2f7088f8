// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.websockets;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestException;
import pro.gravit.launcher.base.request.RequestService;
import pro.gravit.launcher.base.request.WebSocketEvent;
import pro.gravit.utils.helper.LogHelper;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): the request service over the WebSocket link. A request goes out as its fields plus
 * "type" and "requestUUID"; the reply with the same requestUUID completes it, an "error" reply
 * fails it with RequestException. Every event, replies included, goes to the registered event
 * handlers first. A request on a closed link opens the link again; if that fails, or the link
 * ends before the reply, the request fails with RequestException "Connection failed".
 */
public class StdWebSocketService extends ClientWebSocketService implements RequestService {
    private final Map<UUID, CompletableFuture<WebSocketEvent>> pending = new ConcurrentHashMap<>();

    public StdWebSocketService(URI uri) {
        super(uri);
    }

    /** Opens a link to the address; fails with RequestException "Connection failed" when it can't. */
    public static CompletableFuture<StdWebSocketService> initWebSockets(String address) {
        StdWebSocketService service;
        try {
            service = new StdWebSocketService(URI.create(address));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        return service.connect().handle((v, e) -> {
            if (e != null) throw new java.util.concurrent.CompletionException(connectionFailed(e));
            return service;
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends WebSocketEvent> CompletableFuture<T> request(Request<T> request) {
        JsonObject frame = gson.toJsonTree(request).getAsJsonObject();
        frame.addProperty("type", request.getType());
        frame.addProperty("requestUUID", request.requestUUID.toString());
        String text = gson.toJson(frame);
        CompletableFuture<WebSocketEvent> reply = new CompletableFuture<>();
        pending.put(request.requestUUID, reply);
        reply.whenComplete((r, e) -> pending.remove(request.requestUUID));
        connect().thenCompose(v -> send(text)).whenComplete((ws, e) -> {
            if (e != null) reply.completeExceptionally(connectionFailed(e));
        });
        return (CompletableFuture<T>) reply;
    }

    @Override
    protected void onMessage(String message) {
        JsonObject frame;
        try {
            frame = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            LogHelper.error("Unreadable frame from LaunchServer: %s", message);
            return;
        }
        String type = string(frame.get("type"));
        String uuid = string(frame.get("requestUUID"));
        CompletableFuture<WebSocketEvent> reply = uuid == null ? null : pending.get(UUID.fromString(uuid));
        if ("error".equals(type)) {
            String error = string(frame.get("error"));
            if (reply != null) reply.completeExceptionally(new RequestException(error));
            else LogHelper.error("LaunchServer error: %s", error);
            return;
        }
        Class<? extends WebSocketEvent> eventClass = results.get(type);
        if (eventClass == null) {
            if (reply != null) reply.completeExceptionally(new RequestException("Unknown reply type " + type));
            else LogHelper.warning("Unknown event type %s", type);
            return;
        }
        WebSocketEvent event;
        try {
            event = gson.fromJson(frame, eventClass);
        } catch (RuntimeException e) {
            if (reply != null) reply.completeExceptionally(new RequestException("Unreadable reply " + type, e));
            else LogHelper.error(e);
            return;
        }
        for (EventHandler handler : eventHandlers) {
            try {
                if (handler.eventHandle(event)) break;
            } catch (RuntimeException e) {
                LogHelper.error(e);
            }
        }
        if (reply != null) reply.complete(event);
    }

    @Override
    protected void onDisconnect(int code, String reason, boolean local) {
        for (CompletableFuture<WebSocketEvent> reply : pending.values())
            reply.completeExceptionally(new RequestException(RequestException.CONNECTION_FAILED));
        OnCloseCallback callback = onCloseCallback;
        if (callback != null) callback.onClose(code, reason, local);
    }

    private static RequestException connectionFailed(Throwable e) {
        Throwable cause = e instanceof java.util.concurrent.CompletionException && e.getCause() != null ? e.getCause() : e;
        return cause instanceof RequestException re ? re : new RequestException(RequestException.CONNECTION_FAILED, cause);
    }

    private static String string(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
