/*
 * Checks MirrorProber against a loopback HttpServer in which each context plays one mirror: a full
 * body, a short body, a late answer, a 404, and a hang. probeAll must return one ProbeResult per
 * URL, in the input order, with an error label for each kind of failure. A success must carry its
 * timings in microseconds and a throughput figure. fetchBytes must hand back the body only when
 * its length equals the size asked for.
 */
package pro.gravit.launcher;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MirrorProberTest {
    private static HttpServer server;
    private static String base;
    /**
     * The 2-second timeout sits between the 150 ms delay of /late, which must succeed, and the
     * 5-second sleep of /slow, which must fail.
     */
    private final MirrorProber prober = new MirrorProber(HttpClient.newHttpClient(), Duration.ofSeconds(2));

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sixteen ASCII bytes: more than the 8 that are probed, and exactly the 16 that fetchBytes
        // asks for.
        byte[] piece = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        server.createContext("/full", ex -> {
            ex.sendResponseHeaders(200, piece.length);
            ex.getResponseBody().write(piece);
            ex.close();
        });
        server.createContext("/short", ex -> {
            // Only 4 bytes arrive, fewer than the 8 probed, so the probe must report short_body
            // even though the status is a success code.
            ex.sendResponseHeaders(206, 4);
            ex.getResponseBody().write(piece, 0, 4);
            ex.close();
        });
        server.createContext("/late", ex -> {
            try {
                Thread.sleep(150);
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(200, piece.length);
            ex.getResponseBody().write(piece);
            ex.close();
        });
        server.createContext("/missing", ex -> {
            // A length of -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.createContext("/slow", ex -> {
            try {
                // Sleeps past the prober's timeout and then closes without sending headers, so
                // only the client's own timeout ends the wait.
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        // The handlers sleep, so each exchange needs its own thread; with no executor set,
        // HttpServer runs handlers on its dispatcher thread, and /slow would hold up the other
        // requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void probeAllKeepsOrderAndClassifiesFailures() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with no listener, so a
        // connection there is refused and must be classed as "connect".
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The 8 is the number of bytes probed from each mirror; the results are read back by
        // index, in this list's order.
        List<ProbeResult> results = prober.probeAll(List.of(base + "/missing", base + "/full", base + "/short",
                "http://127.0.0.1:" + closedPort + "/x", base + "/slow", base + "/late"), 8);
        assertEquals("http_404", results.get(0).error);
        assertTrue(results.get(1).ok);
        assertEquals("short_body", results.get(2).error);
        assertEquals("connect", results.get(3).error);
        assertEquals("timeout", results.get(4).error);
        // Times are in microseconds and throughput in bytes per second: 8 bytes after >= 150 ms.
        ProbeResult late = results.get(5);
        assertTrue(late.ok);
        assertTrue(late.firstByteMicros >= 150_000 && late.bodyMicros >= late.firstByteMicros
                && late.bodyMicros < 2_000_000, late.bodyMicros + " us");
        // Throughput is 8 bytes times a million over the body microseconds: a body done at 160 000
        // us gives 8 000 000 / 160 000 = 50 B/s, and 1 B/s of difference is allowed.
        assertEquals(8_000_000.0 / late.bodyMicros, late.throughputBps, 1.0);
    }

    @Test
    void fetchBytesWantsTheExactSize() {
        assertEquals("0123456789abcdef", new String(prober.fetchBytes(base + "/full", 16), StandardCharsets.US_ASCII));
        // One byte short of the 16 the server sends gives null, and a 404 gives null even when 0
        // bytes are asked for.
        assertNull(prober.fetchBytes(base + "/full", 15));
        assertNull(prober.fetchBytes(base + "/missing", 0));
    }
}
