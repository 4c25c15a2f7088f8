// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request;

import java.util.concurrent.CompletableFuture;

/** Stand-in for the launcher core API (the host that loads this runtime): sends requests and hands what the server sends to the registered handlers. */
public interface RequestService {
    <T extends WebSocketEvent> CompletableFuture<T> request(Request<T> request);

    void registerEventHandler(EventHandler handler);

    boolean isClosed();

    interface EventHandler {
        /**
         * Gets every event the server sends, replies included. Returning true stops handing it to
         * the handlers after this one.
         */
        <T extends WebSocketEvent> boolean eventHandle(T event);
    }
}
