// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.websockets;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestException;
import pro.gravit.launcher.base.request.RequestService;
import pro.gravit.launcher.base.request.WebSocketEvent;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): the request service of an offline start, when the LaunchServer could not be reached.
 * There is no link: every request fails with RequestException "Connection failed".
 */
public class OfflineRequestService implements RequestService {
    private final List<EventHandler> eventHandlers = new CopyOnWriteArrayList<>();

    @Override
    public <T extends WebSocketEvent> CompletableFuture<T> request(Request<T> request) {
        return CompletableFuture.failedFuture(new RequestException(RequestException.CONNECTION_FAILED));
    }

    @Override
    public void registerEventHandler(EventHandler handler) {
        eventHandlers.add(handler);
    }

    @Override
    public void unregisterEventHandler(EventHandler handler) {
        eventHandlers.remove(handler);
    }

    @Override
    public boolean isClosed() {
        return true;
    }
}
