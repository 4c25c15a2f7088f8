/*
 * Reply to fmResetStart, keeping its whole payload as untyped JSON in value;
 * FmStatsRequest.registerTypes maps the name here.
 */
package pro.gravit.launcher;

import com.google.gson.JsonObject;

import pro.gravit.launcher.base.events.RequestEvent;
import pro.gravit.launcher.core.LauncherNetworkAPI;

public class FmResetStartEvent extends RequestEvent {
    @LauncherNetworkAPI public JsonObject value;

    @Override
    public String getType() {
        return "fmResetStart";
    }
}
