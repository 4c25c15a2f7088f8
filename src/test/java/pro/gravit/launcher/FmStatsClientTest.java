package pro.gravit.launcher;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FmStatsClientTest {
    @Test
    void fetchParsesCachesAndRetriesAfterFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger calls = new AtomicInteger();
        server.createContext("/stats/", ex -> {
            calls.incrementAndGet();
            String name = ex.getRequestURI().getPath().substring("/stats/".length());
            byte[] body = (name.equals("Steve")
                    ? "\ufeff[{\"name\":\"Steve\",\"server\":\"Towny\",\"status\":\"vip\",\"playTime\":3600},"
                    + "{\"name\":\"Steve\",\"server\":\"Vanilla\",\"lastJoined\":null}]"
                    : "[42]").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            FmStatsClient client = new FmStatsClient("http://127.0.0.1:" + server.getAddress().getPort() + "/stats/");
            List<FmServerStats> stats = client.fetch("Steve").get();
            assertEquals(2, stats.size());
            assertEquals(new FmServerStats("Steve", "Towny", "vip", null, "3600", null, null), stats.get(0));
            assertEquals("Vanilla", client.fetch("Steve", "vanilla").get().orElseThrow().server());
            assertTrue(client.fetch("Steve", "Skyblock").get().isEmpty());
            assertSame(client.fetch("Steve"), client.fetch("Steve"));
            assertEquals(1, calls.get(), "one request per name");

            // An element that is not an object fails the parse: empty answer, and the cache is dropped.
            assertEquals(List.of(), client.fetch("Alex").get());
            client.fetch("Alex").get();
            assertEquals(3, calls.get());
            assertEquals(List.of(), client.fetch("").get());
        } finally {
            server.stop(0);
        }
    }
}
