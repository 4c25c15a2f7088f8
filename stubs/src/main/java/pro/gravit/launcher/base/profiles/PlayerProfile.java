// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.profiles;

import java.util.UUID;

/** Stand-in for the launcher core API (the host that loads this runtime): the player an auth reply names. */
public class PlayerProfile {
    public UUID uuid;
    public String username;
}
