package pro.gravit.launcher;

import pro.gravit.launcher.base.request.Request;

/// Polls the status of a device login session.
public class FmDevicePollRequest extends Request<FineMiNeXmlEAT> {
    @FInemiNe6SsGoA
    public final String deviceCode;

    /**
     * Stored as given; null is not checked here.
     */
    public FmDevicePollRequest(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    @Override
    public String getType() {
        return "fmDevicePoll";
    }
}
