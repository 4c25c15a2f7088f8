/*
 * Sends an fmDevicePoll request with a device code; FmStatsRequest.registerTypes binds that name
 * to DevicePollEvent, the reply type declared here.
 */
package pro.gravit.launcher;

import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.core.LauncherNetworkAPI;

/// Polls the status of a device login session.
public class FmDevicePollRequest extends Request<DevicePollEvent> {
    @LauncherNetworkAPI
    public final String deviceCode;

    public FmDevicePollRequest(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    @Override
    public String getType() {
        return "fmDevicePoll";
    }
}
