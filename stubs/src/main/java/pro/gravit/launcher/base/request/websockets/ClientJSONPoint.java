// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.websockets;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): one JSON-text WebSocket link to the LaunchServer over java.net.http. The socket sits in
 * the private field {@code webSocket} (the runtime reads it to see a dropped link). A closed link
 * is opened again by {@link #connect()}.
 */
public abstract class ClientJSONPoint {
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    protected final URI uri;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    private volatile WebSocket webSocket;
    private volatile Connection connection;
    private CompletableFuture<Void> connecting;
    private CompletableFuture<?> sendQueue = CompletableFuture.completedFuture(null);

    protected ClientJSONPoint(URI uri) {
        this.uri = uri;
    }

    /** Opens the link unless it is open; concurrent callers share one attempt. */
    protected synchronized CompletableFuture<Void> connect() {
        if (!isClosed()) return CompletableFuture.completedFuture(null);
        if (connecting != null) return connecting;
        Connection next = new Connection();
        CompletableFuture<Void> attempt = client.newWebSocketBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .buildAsync(uri, next)
                .thenAccept(ws -> {
                    next.ws = ws;
                    connection = next;
                    webSocket = ws;
                });
        connecting = attempt;
        attempt.whenComplete((v, e) -> {
            synchronized (ClientJSONPoint.this) {
                connecting = null;
            }
        });
        return attempt;
    }

    /** Sends one text frame; frames go out in call order, as java.net.http allows one send at a time. */
    protected synchronized CompletableFuture<WebSocket> send(String text) {
        WebSocket ws = webSocket;
        if (ws == null) return CompletableFuture.failedFuture(new IllegalStateException("Not connected"));
        CompletableFuture<WebSocket> sent = sendQueue.handle((v, e) -> null)
                .thenCompose(v -> ws.sendText(text, true));
        sendQueue = sent;
        return sent;
    }

    public boolean isClosed() {
        WebSocket ws = webSocket;
        return ws == null || ws.isInputClosed() || ws.isOutputClosed();
    }

    /** Closes the link; a later {@link #connect()} opens a new one. */
    public void close() {
        Connection current = connection;
        if (current == null) return;
        WebSocket ws = current.ws;
        current.disconnected(WebSocket.NORMAL_CLOSURE, "", true);
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").whenComplete((w, e) -> ws.abort());
    }

    protected abstract void onMessage(String message);

    /** Called once per opened link when it ends; local is true when {@link #close()} ended it. */
    protected abstract void onDisconnect(int code, String reason, boolean local);

    private final class Connection implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();
        private final AtomicBoolean done = new AtomicBoolean();
        private volatile WebSocket ws;

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);
                try {
                    onMessage(message);
                } finally {
                    socket.request(1);
                }
            } else {
                socket.request(1);
            }
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
            disconnected(statusCode, reason, false);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            socket.abort();
            // 1006: the link ended without a close frame.
            disconnected(1006, String.valueOf(error), false);
        }

        void disconnected(int code, String reason, boolean local) {
            if (done.compareAndSet(false, true)) onDisconnect(code, reason, local);
        }
    }
}
