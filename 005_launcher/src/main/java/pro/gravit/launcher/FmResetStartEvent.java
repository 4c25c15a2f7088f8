package pro.gravit.launcher;

import com.google.gson.JsonObject;

import pro.gravit.launcher.base.events.RequestEvent;

/**
 * Event for type "fmResetStart"; its whole payload is the JSON object in value.
 */
public class FmResetStartEvent extends RequestEvent {
    @FInemiNe6SsGoA public JsonObject value;

    @Override
    public String getType() {
        return "fmResetStart";
    }
}
