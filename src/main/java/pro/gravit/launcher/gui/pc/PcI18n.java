package pro.gravit.launcher.gui.pc;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Тексты ключей {@code runtime.pc.*} из пакета {@code runtime_pc*.properties} (UTF-8).
 * Нет ключа — возвращается сам ключ, так вызывающий код узнаёт, что перевода нет.
 */
public final class PcI18n {
    private static final String BUNDLE = "runtime_pc";
    private static volatile ResourceBundle bundle = load(Locale.getDefault());

    private PcI18n() {
    }

    /** Переключает язык текстов, например {@code new Locale("uk")}; без файла языка — русский. */
    public static void setLocale(Locale locale) {
        bundle = load(locale);
    }

    /** Текущий пакет текстов (для {@code %key} в FXML); null, если пакета нет. */
    public static ResourceBundle bundle() {
        return bundle;
    }

    public static String t(String key) {
        ResourceBundle current = bundle;
        if (key == null || current == null || !current.containsKey(key)) return key;
        return current.getString(key);
    }

    /** Текст ключа с подстановкой {@code {0}}, {@code {1}}... значениями args. */
    public static String f(String key, Object... args) {
        String text = t(key);
        if (args == null) return text;
        for (int i = 0; i < args.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        return text;
    }

    private static ResourceBundle load(Locale locale) {
        try {
            // The Russian base file answers every locale without a file of its own.
            return ResourceBundle.getBundle(BUNDLE, locale, PcI18n.class.getClassLoader(),
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
