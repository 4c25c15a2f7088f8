/*
 * A network response whose type is fmPrintsWatch, carrying a map of string keys to string values
 * in prints.
 */
package pro.gravit.launcher;

import java.util.Map;

import pro.gravit.launcher.base.events.RequestEvent;
import pro.gravit.launcher.core.LauncherNetworkAPI;

/**
 * Ответ на запрос {@code fmPrintsWatch}.
 */
public class PrintsWatchEvent extends RequestEvent {
    @LauncherNetworkAPI
    public Map<String, String> prints;

    @Override
    public String getType() {
        return "fmPrintsWatch";
    }
}
