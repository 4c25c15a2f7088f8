/*
 * Response event for the "fmStats" type; its only payload is the network-serialized list of
 * FmServerStats.
 */
package pro.gravit.launcher;

import java.util.List;

import pro.gravit.launcher.base.events.RequestEvent;
import pro.gravit.launcher.core.LauncherNetworkAPI;

/**
 * Ответ fmStats: список серверов.
 */
public class FmStatsRequestEvent extends RequestEvent {
    @LauncherNetworkAPI
    public List<FmServerStats> servers;

    @Override
    public String getType() {
        return "fmStats";
    }
}
