// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.core.api.method.password;

import pro.gravit.launcher.core.api.method.AuthMethodPassword;

/** Stand-in for the launcher core API (the host that loads this runtime). */
public record AuthTotpPassword(String totp) implements AuthMethodPassword {
    @Override
    public boolean check() {
        return totp != null;
    }
}
