// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.secure;

/** Stand-in for the launcher core API (the host that loads this runtime): only the hardware description that the hwid credentials carry is used here. */
public final class HardwareReportRequest {
    private HardwareReportRequest() {
    }

    public static class HardwareInfo {
    }
}
