/*
 * Mutable name-and-version record that also carries an optional map of extra properties. Equality
 * and hashing look only at name and version, so instances that differ just in properties compare
 * equal. write emits name and version only when they are non-null, then each property key followed
 * by its value. Those fields are wrapped between two further writer calls.
 */
package pro.gravit.launcher;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PackageInfo implements pOLiTcubesdEvU, poLitcubESDEvQ {
    public static final String TYPE = "browser";
    @Nullable String name;
    @Nullable String version;
    private @Nullable Map<String, @NotNull Object> properties;

    public PackageInfo() {
    }

    PackageInfo(@NotNull PackageInfo original) {
        this.name = original.name;
        this.version = original.version;
        this.properties = PolITcubesdeVa.PolITcUbeSdevW(original.properties);
    }

    public @Nullable String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public @Nullable String getVersion() {
        return version;
    }

    public void setVersion(@Nullable String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PackageInfo that = (PackageInfo) o;
        // Properties are left out of the comparison on purpose to match hashCode, which hashes the
        // same two fields, so the equals/hashCode contract holds.
        return POLitCuBeSDevL.PolITcUbeSdevW(name, that.name) && POLitCuBeSDevL.PolITcUbeSdevW(version, that.version);
    }

    @Override
    public int hashCode() {
        return POLitCuBeSDevL.PolITcUbeSdevW(new Object[]{name, version});
    }

    @Override
    public @Nullable Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void setProperties(@Nullable Map<String, Object> properties) {
        this.properties = properties;
    }

    @Override
    public void write(@NotNull poLITcubesdEVZ writer, @NotNull pOLiTCUBEsDeVI serializable) throws IOException {
        writer.PolitCuBESDeVr();
        if (name != null) writer.pOLItCUBEsDevN("name").pOlITcUBeSDEVq(name);
        if (version != null) writer.pOLItCUBEsDevN("version").pOlITcUBeSDEVq(version);
        // A null map writes no properties. Each key is written first, and its value is then
        // serialized through the serializable argument, so values of any type can be emitted.
        if (properties != null)
            for (String k : properties.keySet()) {
                var v = properties.get(k);
                writer.pOLItCUBEsDevN(k);
                writer.pOLiTcUBesDEvu(serializable, v);
            }
        writer.pOliTCUbesdeVN();
    }
}
