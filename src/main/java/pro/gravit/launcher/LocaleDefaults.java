package pro.gravit.launcher;

import java.util.Locale;

/** The launcher language used while the player has not picked one. */
public final class LocaleDefaults {
    private LocaleDefaults() {
    }

    /** The system language when the launcher has texts in it; Russian (the base texts) otherwise. */
    public static UiLocale current() {
        String language = Locale.getDefault().getLanguage();
        for (UiLocale locale : UiLocale.values()) {
            if (locale.code.equals(language)) return locale;
        }
        return UiLocale.RUSSIAN;
    }
}
