package pro.gravit.launcher;

import java.util.List;

import pro.gravit.launcher.base.events.RequestEvent;

/**
 * Ответ fmStats: список серверов.
 */
public class FmStatsRequestEvent extends RequestEvent {
    @FInemiNe6SsGoA
    public List<fINemInEQhmxfs> servers;

    @Override
    public String getType() {
        // Constant type name; this event is identified by "fmStats".
        return "fmStats";
    }
}
