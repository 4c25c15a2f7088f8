package pro.gravit.launcher.gui.pc;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PcDownloadLogTest {
    @Test
    void loggerEventsBecomeMirrorStatesSpeedsAndRows() throws Exception {
        PcI18n.setLocale(Locale.forLanguageTag("ru"));
        PcDownloadEvents.install();
        Logger mirrors = Logger.getLogger("politcubes.download.mirrors");
        mirrors.log(Level.INFO, "mirrors.probe.start", new Object[]{2, "a.test, b.test"});
        mirrors.log(Level.INFO, "mirrors.probe.ok", new Object[]{"a.test", "35 мс"});
        mirrors.log(Level.INFO, "mirrors.probe.fail", new Object[]{"b.test", "timeout"});
        mirrors.log(Level.INFO, "mirrors.probe.order", new Object[]{"b.test,a.test"});
        mirrors.log(Level.INFO, "mirrors.speed", new Object[]{"a.test", "3.5", "12.0 МБ"});
        Logger.getLogger("politcubes.download.p2p").log(Level.INFO, "p2p.upload.speed", new Object[]{"", "1,5"});

        assertEquals(List.of(new PcDownloadMirror("b.test", "fail", "timeout"), new PcDownloadMirror("a.test", "ok", "35 мс")),
                PcDownloadEvents.mirrors());
        assertEquals(3.5, PcDownloadEvents.downloadMbPerSecond(), 1e-9);
        assertEquals(1.5, PcDownloadEvents.uploadMbPerSecond(), 1e-9);

        PcDownloadLog log = PcFx.call(() -> {
            PcDownloadLog view = new PcDownloadLog();
            view.start();
            view.addLocal("Проверка файлов");
            return view;
        });
        PcFx.await(() -> PcFx.texts(log).contains("Проверка файлов"), "the local row");
        List<String> texts = PcFx.call(() -> PcFx.texts(log));
        PcFx.call(() -> {
            log.stop();
            return null;
        });
        // Mirror rows: name, state, speed and total; the failed one names the reason in words.
        assertTrue(texts.containsAll(List.of("Источники", "b.test", "недоступно: нет ответа", "a.test", "доступно, 35 мс",
                "3.5 МБ/с", "12.0 МБ", "Отдача", "1,5 МБ/с")), texts.toString());
        assertTrue(texts.containsAll(List.of("зеркала", "Проверяем зеркала: a.test, b.test",
                "Зеркало b.test недоступно: нет ответа", "Порядок зеркал: b.test,a.test", "лаунчер")), texts.toString());
        assertTrue(texts.indexOf("b.test") < texts.indexOf("a.test"), "mirrors in probe order");
    }
}
