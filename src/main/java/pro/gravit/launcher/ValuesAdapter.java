/*
 * Reads one object into a PoliTCubESDeVe: the "values" field is read as a list through
 * PolItCUbEsdeVK, and every other field is collected into a concurrent map handed to the result.
 */
package pro.gravit.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ValuesAdapter implements poLitCUbEsDEVg {
    public @NotNull PoliTCubESDeVe read(@NotNull poLITcuBEsDEvd reader, @NotNull pOLiTCUBEsDeVI context) {
        reader.PolItCubeSdeV9();
        @Nullable List values = null;
        @Nullable ConcurrentHashMap _extra = null;
        // Runs while the reader reports a NAME token and stops at the first token of another kind.
        while (reader.PolitCuBESDeVr() == poLitCUbESdEvE.NAME) {
            String __name = reader.POLItCUbeSdEVi();
            switch (__name) {
                case "values" -> values = reader.PolITcUbeSdevW(context, new PolItCUbEsdeVK());
                default -> {
                    if (_extra == null) {
                        _extra = new ConcurrentHashMap<>();
                    }
                    reader.PolITcUbeSdevW(context, _extra, __name);
                }
            }
        }
        //Отработка логики на null
        if (values == null) {
            values = new ArrayList<>();
        }
        // _extra stays null when the object has no field besides "values".
        PoliTCubESDeVe result = new PoliTCubESDeVe(values);
        result.PolITcUbeSdevW(_extra);
        reader.POLiTCUbeSdEv0();
        return result;
    }

    @Override
    public @NotNull Object pOLiTcUBesDEvu(@NotNull poLITcuBEsDEvd reader, @NotNull pOLiTCUBEsDeVI context) {
        // The untyped interface entry point delegates to read.
        return read(reader, context);
    }
}
