/*
 * Gives a JavaFX control display text for theme objects by looking up localized names through the
 * enclosing object; text is never converted back.
 */
package pro.gravit.launcher;

import javafx.util.StringConverter;

class ThemeConverter extends StringConverter<HiVetEcHfA429T> {
    final HIvEtEch5GZE4K outer;

    ThemeConverter(HIvEtEch5GZE4K outer) {
        this.outer = outer;
    }

    public String toString(HiVetEcHfA429T object) {
        if (object == null) return "Unknown";
        // A theme whose value is "dark" gives the key "runtime.themes.dark", passed along with
        // "dark" itself.
        return outer.HiVeteCHOwJec6.hiveTEcHTzqoSf(String.format("runtime.themes.%s", object.HiVeteCHOwJec6), object.HiVeteCHOwJec6);
    }

    public HiVetEcHfA429T fromString(String string) {
        return null;
    }
}
