package pro.gravit.launcher.gui.pc;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import pro.gravit.launcher.gui.pc.PcRules.Block;
import pro.gravit.launcher.gui.pc.PcRules.Kind;
import pro.gravit.launcher.gui.pc.PcRules.Run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PcRulesTest {
    static final String PAGE = "<html><body><nav><p>Меню</p></nav><article><div class=\"theme-doc-markdown markdown\">"
            + "<header><h1>Правила</h1></header><p>До первой секции</p>"
            + "<h2 id=\"g\">Общие <a class=\"hash-link\" href=\"#g\">#</a></h2>"
            + "<p>Играйте <strong>честно</strong> и&nbsp;вежливо &amp; дружно.</p>"
            + "<ul><li>Без читов</li><li>Без <b>гриферства</b><br>и спама</li></ul>"
            + "<div class=\"theme-admonition theme-admonition-note\"><div class=\"admonitionHeading_x\">Заметка</div>"
            + "<div class=\"admonitionContent_y\"><p>Бан &#8212; навсегда</p></div></div>"
            + "<h2>Чат</h2><blockquote>\n<p>Без   рекламы</p>\n</blockquote>"
            + "</div></article><footer><p>Подвал</p></footer></body></html>";

    @Test
    void parsesThePageCachesItAndAnswersFromCacheWhenDown(@TempDir Path dataDir) throws Exception {
        System.setProperty("launcher.dataDir", dataDir.toString());
        String[] body = {PAGE};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rules/", ex -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rules";
        try {
            PcRules.Rules fresh = PcRules.load(url).get();
            assertFalse(fresh.fromCache());
            assertEquals(List.of(
                    new PcRules.Section("Общие", List.of(
                            new Block(Kind.PARAGRAPH, "", List.of(new Run("Играйте ", false), new Run("честно", true),
                                    new Run(" и вежливо & дружно.", false))),
                            new Block(Kind.ITEM, "", List.of(new Run("Без читов", false))),
                            new Block(Kind.ITEM, "", List.of(new Run("Без ", false), new Run("гриферства", true),
                                    new Run("\nи спама", false))),
                            new Block(Kind.NOTE, "Заметка", List.of(new Run("Бан \u2014 навсегда", false))))),
                    new PcRules.Section("Чат", List.of(new Block(Kind.QUOTE, "", List.of(new Run("Без рекламы", false)))))),
                    fresh.sections());
            try (var files = Files.list(dataDir)) {
                assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("politcubes-rules-")));
            }

            // A page without the rules (a maintenance page) is not cached over the good copy.
            body[0] = "<html><p>Технические работы</p></html>";
            PcRules.Rules stale = PcRules.load(url + "/").get();
            assertTrue(stale.fromCache());
            assertEquals(fresh.sections(), stale.sections());
        } finally {
            server.stop(0);
        }
        PcRules.Rules offline = PcRules.load(url).get();
        assertTrue(offline.fromCache());
        assertEquals(2, offline.sections().size());
        ExecutionException never = assertThrows(ExecutionException.class, () -> PcRules.load(url + "/other").get());
        assertTrue(never.getCause().getMessage().contains("rules are unavailable"));
        System.clearProperty("launcher.dataDir");
    }
}
