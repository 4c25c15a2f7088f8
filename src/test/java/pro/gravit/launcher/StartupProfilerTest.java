package pro.gravit.launcher;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import pro.gravit.utils.helper.StartupProfiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupProfilerTest {
    @Test
    void marksOnlyWhenEnabledWithStepsAndTotal() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            System.clearProperty(StartupProfiler.ENABLE_PROPERTY);
            StartupProfiler.mark("hidden %d", 1);
            System.setProperty(StartupProfiler.ENABLE_PROPERTY, "true");
            System.setProperty(StartupProfiler.NAME_PROPERTY, "test");
            StartupProfiler.setDefaultName("ignored");
            long since = StartupProfiler.checkpoint();
            Thread.sleep(40);
            StartupProfiler.mark("fonts %s", "loaded");
            StartupProfiler.markSince(since, "scene");
            StartupProfiler.finish("done");
        } finally {
            System.setErr(err);
            System.clearProperty(StartupProfiler.ENABLE_PROPERTY);
            System.clearProperty(StartupProfiler.NAME_PROPERTY);
        }
        String[] lines = out.toString(StandardCharsets.UTF_8).lines().filter(l -> l.contains("[STARTUP")).toArray(String[]::new);
        assertEquals(3, lines.length, String.join("\n", lines));
        assertTrue(lines[0].matches(".*\\[STARTUP:test] \\+\\d+ms total \\| \\+\\d+ms step \\| fonts loaded"), lines[0]);
        assertTrue(step(lines[0]) >= 40, lines[0]);
        // markSince counts from its checkpoint, which lies before the first mark.
        assertTrue(step(lines[1]) >= 40 && lines[1].endsWith("| scene"), lines[1]);
        assertTrue(lines[2].matches(".*\\[STARTUP:test] total=\\d+ms \\| done"), lines[2]);
    }

    private static long step(String line) {
        return Long.parseLong(line.replaceAll(".*\\+(\\d+)ms step.*", "$1"));
    }
}
