package pro.gravit.launcher;

/** The languages of the launcher's texts; {@code code} names the bundle's language. */
public enum UiLocale {
    RUSSIAN("ru"),
    UKRAINIAN("uk"),
    ENGLISH("en");

    public final String code;

    UiLocale(String code) {
        this.code = code;
    }
}
