// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.core.api.method.password;

import java.util.List;

import pro.gravit.launcher.core.api.method.AuthMethodPassword;

/** Stand-in for the launcher core API (the host that loads this runtime): the credentials of several steps, in order. */
public record AuthChainPassword(List<AuthMethodPassword> list) implements AuthMethodPassword {
    @Override
    public boolean check() {
        return list != null && list.stream().allMatch(AuthMethodPassword::check);
    }
}
