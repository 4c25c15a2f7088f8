/*
 * Wraps a raw JSON object as a FinemiNE7J3yWZ subtype, registered under stdruntime.
 */
package pro.gravit.launcher;

import com.google.gson.JsonObject;

public class RuntimeJsonObject extends FinemiNE7J3yWZ {
    final JsonObject json;

    RuntimeJsonObject(JsonObject json)
    {
        this.json = json;
    }
}
