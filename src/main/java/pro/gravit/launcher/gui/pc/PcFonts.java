/*
 * Registers the bundled font files in FILES with JavaFX from the styles resources, loading each at
 * size 12. A null result or any error is logged, and the loop goes on to the next file.
 */
package pro.gravit.launcher.gui.pc;

import java.io.InputStream;

import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.utils.helper.IOHelper;

/**
 * Регистрация встроенных шрифтов лаунчера (Rubik) в JavaFX.
 * Если JavaFX отклоняет файл, Font.loadFont возвращает null — это логируется.
 */
public final class PcFonts {
    private static final Logger logger = LoggerFactory.getLogger(PcFonts.class);

    private static final String[] FILES = {
            "Rubik-Regular.ttf", "Rubik-Bold.ttf", "Rubik-Medium.ttf", "Rubik-SemiBold.ttf",
    };

    private PcFonts() {
    }

    public static void load() {
        for (String file : FILES) {
            // try-with-resources closes each stream before the next file is opened.
            try (InputStream stream = IOHelper.newInput(JavaFXApplication.getResourceURL("styles/" + file))) {
                if (Font.loadFont(stream, 12) == null)
                    logger.warn("Font {} is not loaded: JavaFX rejected the file", file);
            } catch (Throwable e) {
                logger.warn("Font {} is not loaded", file, e);
            }
        }
    }
}
