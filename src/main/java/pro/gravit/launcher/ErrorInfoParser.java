/*
 * Reads reason, category and quantity from the reader into a POLItcuBeSDevX and puts every other
 * key into an attachments map, creating the map only when needed. A missing required field is
 * reported to input at ERROR level and then thrown.
 */
package pro.gravit.launcher;

import java.util.HashMap;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

/// Json format parser for objects with the required fields {@code reason}, {@code category} and {@code quantity};
/// any other fields are kept as attachments.
public final class ErrorInfoParser implements poLitCUbEsDEVg {
    @SneakyThrows
    @NotNull
    public POLItcuBeSDevX parse(@NotNull poLITcuBEsDEvd reader, @NotNull pOLiTCUBEsDeVI input) {
        String reason = null;
        String category = null;
        Long quantity = null;
        // This stays null when no extra key appears, and that null is passed on to the info
        // object.
        HashMap<String, Object> attachments = null;

        reader.PolItCubeSdeV9();
        // The loop runs while the next token kind is NAME. A repeated reason, category or quantity
        // key overwrites the earlier value.
        while (reader.PolitCuBESDeVr() == poLitCUbESdEvE.NAME) {
            String key = reader.POLItCUbeSdEVi();

            switch (key) {
                case "reason" -> reason = reader.PolITcUbeSdevW();
                case "category" -> category = reader.PolITcUbeSdevW();
                case "quantity" -> quantity = reader.pOlITcUBeSDEVq();
                default -> {
                    if (attachments == null) {
                        attachments = new HashMap<>();
                    }

                    reader.PolITcUbeSdevW(input, attachments, key);
                }
            }
        }

        reader.POLiTCUbeSdEv0();

        // The fields are checked in this order, so when several are missing only reason, then
        // category, then quantity is reported.
        if (reason == null) {
            throw missingField("reason", input);
        }

        if (category == null) {
            throw missingField("category", input);
        }

        if (quantity == null) {
            throw missingField("quantity", input);
        }

        POLItcuBeSDevX info = new POLItcuBeSDevX(reason, category, quantity);
        info.PolITcUbeSdevW(attachments);
        return info;
    }

    /**
     * This builds a message such as: Missing required field "reason". It reports the message with
     * the exception at ERROR, then returns the exception instead of throwing it, so the caller
     * writes throw.
     */
    private Exception missingField(String fieldName, pOLiTCUBEsDeVI input) {
        String message = "Missing required field \"" + fieldName + '\"';
        IllegalStateException exception = new IllegalStateException(message);
        input.PolITcUbeSdevW(PolitcubEsdEvc.ERROR, message, exception);
        return exception;
    }

    /**
     * Delegates to parse and returns the info as Object.
     */
    @Override
    @NotNull
    public Object pOLiTcUBesDEvu(@NotNull poLITcuBEsDEvd reader, @NotNull pOLiTCUBEsDeVI input) {
        return parse(reader, input);
    }
}
