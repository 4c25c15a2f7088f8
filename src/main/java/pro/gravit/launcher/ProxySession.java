/*
 * Declares a session contract: open takes a required message plus an optional context and
 * listener, always returning non-null; close takes optional arguments or none.
 */
package pro.gravit.launcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProxySession {
    @NotNull
    PolitcubEsDevS open(@NotNull poLITcUBeSdeVm message);
    @NotNull
    PolitcubEsDevS open(@NotNull poLITcUBeSdeVm message, @Nullable pOlitCUBEsdEVq context);
    @NotNull
    PolitcubEsDevS open(@NotNull poLITcUBeSdeVm message, @Nullable pOlitCUBEsdEVq context, @Nullable PolitCUbESdEVZ listener);

    void close(@Nullable PoLITCUbEsdEVT sessionRecord);
    void close(@Nullable PolitcubEsDevS message, @Nullable PoLITCUbEsdEVT sessionRecord);
    void close();
}
