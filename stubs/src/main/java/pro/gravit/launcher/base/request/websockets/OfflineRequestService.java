// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.websockets;

import java.util.concurrent.CompletableFuture;

import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestException;
import pro.gravit.launcher.base.request.RequestService;
import pro.gravit.launcher.base.request.WebSocketEvent;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): the request service of an offline start, when the LaunchServer could not be reached.
 * There is no link: every request fails with RequestException "Connection failed".
 */
public class OfflineRequestService implements RequestService {
    @Override
    public <T extends WebSocketEvent> CompletableFuture<T> request(Request<T> request) {
        return CompletableFuture.failedFuture(new RequestException(RequestException.CONNECTION_FAILED));
    }

    /** Nothing arrives without a link, so no handler is kept. */
    @Override
    public void registerEventHandler(EventHandler handler) {
    }

    @Override
    public boolean isClosed() {
        return true;
    }
}
