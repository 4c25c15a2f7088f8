/*
 * Holds one Gson JsonObject in a package-visible final field, set once by the package-private
 * constructor.
 */
package pro.gravit.launcher;

import com.google.gson.JsonObject;

/**
 * Обёртка JSON-объекта.
 */
public class StatsJsonWrapper extends FinemiNE7J3yWZ {
    final JsonObject json;

    StatsJsonWrapper(JsonObject json) {
        this.json = json;
    }
}
