/*
 * Wraps an object, annotated non-null, and hands that same reference back from get, with no way to
 * replace it.
 */
package pro.gravit.launcher;

import org.jetbrains.annotations.NotNull;

final class WrappedValue implements pOLItCuBesdEV7 {
    final Object value;

    WrappedValue(@NotNull Object value) {
        this.value = value;
    }

    @Override
    public @NotNull Object get() {
        return value;
    }
}
