/*
 * Auth password payload holding a uri, hardware info and a public key; check accepts it only when
 * all three are set.
 */
package pro.gravit.launcher.base.request.auth.password;

import pro.gravit.launcher.base.request.auth.AuthRequest;
import pro.gravit.launcher.base.request.secure.HardwareReportRequest;
import pro.gravit.launcher.core.LauncherNetworkAPI;

public class AuthHwidCodePassword implements AuthRequest.AuthPasswordInterface {
    @LauncherNetworkAPI
    public final String uri;
    @LauncherNetworkAPI
    public final HardwareReportRequest.HardwareInfo hardware;
    @LauncherNetworkAPI
    public final byte[] publicKey;

    public AuthHwidCodePassword(String uri, HardwareReportRequest.HardwareInfo hardware, byte[] publicKey) {
        this.uri = uri;
        this.hardware = hardware;
        this.publicKey = publicKey;
    }

    @Override
    public boolean check() {
        // Only nulls fail here: an empty uri or a zero-length key array still passes.
        return uri != null && hardware != null && publicKey != null;
    }
}
