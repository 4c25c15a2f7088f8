/*
 * Auth password payload made of hardware info and a public key, without the uri that
 * AuthHwidCodePassword also carries.
 */
package pro.gravit.launcher.base.request.auth.password;

import pro.gravit.launcher.base.request.auth.AuthRequest;
import pro.gravit.launcher.base.request.secure.HardwareReportRequest;
import pro.gravit.launcher.core.LauncherNetworkAPI;

public class AuthHwidPassword implements AuthRequest.AuthPasswordInterface {
    @LauncherNetworkAPI
    public final HardwareReportRequest.HardwareInfo hardware;
    @LauncherNetworkAPI
    public final byte[] publicKey;

    public AuthHwidPassword(HardwareReportRequest.HardwareInfo hardware, byte[] publicKey) {
        this.hardware = hardware;
        this.publicKey = publicKey;
    }

    @Override
    public boolean check() {
        // Passes only when both fields are non-null; the contents of the key array are not
        // inspected.
        return hardware != null && publicKey != null;
    }
}
