package pro.gravit.launcher;

import pro.gravit.launcher.base.events.RequestEvent;
import pro.gravit.launcher.core.LauncherNetworkAPI;

/**
 * Ответ на запрос {@code fmDevicePoll}: статус опроса устройства и интервал.
 */
public class DevicePollEvent extends RequestEvent {
    @LauncherNetworkAPI
    public String status;

    @LauncherNetworkAPI
    public int interval;

    @Override
    public String getType() {
        // Type name of the fmDevicePoll request that this event answers.
        return "fmDevicePoll";
    }
}
