/*
 * Holds a profile id and an optional properties map. Equality and hash depend only on the id.
 * Writing emits the id under profiler_id, followed by each property under its own key.
 */
package pro.gravit.launcher;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LauncherProfile implements pOLiTcubesdEvU, poLitcubESDEvQ {
    public static final String TYPE = "profile";
    @NotNull PolitcubEsDevS id;
    @Nullable
    private Map<String, Object> properties;

    public LauncherProfile(@NotNull PolitcubEsDevS id) {
        this.id = id;
    }

    public LauncherProfile() {
        // With no argument, the id is PolitcubEsDevS.PolITcUbeSdevW.
        this(PolitcubEsDevS.PolITcUbeSdevW);
    }

    public LauncherProfile(@NotNull LauncherProfile other) {
        this.id = other.id;
        // Properties stay null when the helper returns null for the other profile's map.
        var map = PolITcubesdeVa.PolITcUbeSdevW(other.properties);
        if (map != null) {
            this.properties = map;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LauncherProfile info)) return false;

        return id.equals(info.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals, so profiles with the same id but different
        // properties are equal.
        return POLitCuBeSDevL.PolITcUbeSdevW(id);
    }

    // writes this profile
    @Override
    public void PolITcUbeSdevW(@NotNull poLITcubesdEVZ writer, @NotNull pOLiTCUBEsDeVI output) throws IOException {
        writer.PolitCuBESDeVr();

        writer.pOLItCUBEsDevN("profiler_id").pOLiTcUBesDEvu(output, id);

        // A null map writes only the id.
        if (properties != null) {
            for (var key : properties.keySet()) {
                var value = properties.get(key);
                writer.pOLItCUBEsDevN(key).pOLiTcUBesDEvu(output, value);
            }
        }

        writer.pOliTCUbesdeVN();
    }


    @NotNull
    public PolitcubEsDevS getId() {
        return id;
    }

    // properties getter
    @Override
    public @Nullable Map<String, Object> pOliTCUbesdeVN() {
        return properties;
    }

    // properties setter
    @Override
    public void PolITcUbeSdevW(@Nullable Map<String, Object> properties) {
        // Stores the given map itself, so later changes made through the caller's reference show
        // up when writing.
        this.properties = properties;
    }
}
