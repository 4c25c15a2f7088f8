/*
 * Declares a configuration sink made of overloaded set and add methods. They accept key/value
 * string pairs, single property strings, maps, collections of names, a title and several opaquely
 * typed values. Parameters marked nullable may receive null; every other parameter must not. The
 * interface alone does not fix how set differs from add.
 */
package pro.gravit.launcher;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Settings {
    void set(@Nullable POlItcUbesDEvR svc);

    void set(@NotNull POLItCubeSdeVn sv);

    void set(@NotNull Collection<POLItCubeSdeVn> col);

    void set(@NotNull String key, @NotNull String value);

    void set(@NotNull String property);

    void set(@NotNull Map<String, @NotNull String> properties);

    void add(@NotNull String key, @NotNull String value);

    void add(@NotNull String property);

    /**
     * Unlike the set overload that takes a map, this add accepts Object values instead of only
     * strings.
     */
    void add(@NotNull Map<String, @NotNull Object> properties);

    void set(@Nullable pOLItcubESdeVk pja);

    void add(@NotNull Collection<String> objectNames);

    void set(@Nullable PolitcubEsdEvc pc);

    void set(@NotNull polItCuBEsDevn pe);

    void setTitle(@Nullable String title);

    void set(@Nullable pOLitCUBeSDEvO pvc, @NotNull pOlitCUbesDevL sn);

    void set(@NotNull PolitcubEsDevS ps);

    void set(@NotNull POlITCUBEsDEV8 pj);

    void set();
}
