package pro.gravit.launcher;

import pro.gravit.launcher.base.events.RequestEvent;

/**
 * Ответ на запрос {@code fmDevicePoll}: статус опроса устройства и интервал.
 */
public class DevicePollEvent extends RequestEvent {
    @NetworkField
    public String status;

    @NetworkField
    public int interval;

    @Override
    public String getType() {
        // Type name of the fmDevicePoll request that this event answers.
        return "fmDevicePoll";
    }
}
