package pro.gravit.launcher;

import java.util.Map;

import pro.gravit.launcher.base.events.RequestEvent;

/**
 * Ответ на запрос {@code fmPrintsWatch}.
 */
public class PrintsWatchEvent extends RequestEvent {
    @NetworkField
    public Map<String, String> prints;

    @Override
    public String getType() {
        // Type name of the fmPrintsWatch request that this event answers.
        return "fmPrintsWatch";
    }
}
