/*
 * Reads the next string from the reader, lowercases it, and passes it to a static factory to build
 * the result.
 */
package pro.gravit.launcher;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

final class EnumAdapter implements TWlAunCHerDuLZ {
    @Override
    @NotNull
    public TWlaUnchERZCNE tWLAuNCHer4hSX(@NotNull
                                         final TwLaUncHerAc4K reader,
                                         @NotNull
                                         final twLaUnCHertxla context) {
        return TWlaUnchERZCNE.twLauNcHer7QpU(reader.nextString().toLowerCase(Locale.ROOT));
    }
}
