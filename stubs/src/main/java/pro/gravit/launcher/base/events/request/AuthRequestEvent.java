// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.events.request;

import pro.gravit.launcher.base.events.RequestEvent;
import pro.gravit.launcher.base.profiles.PlayerProfile;

/** Stand-in for the launcher core API (the host that loads this runtime): the reply to {@code auth}. */
public class AuthRequestEvent extends RequestEvent {
    public PlayerProfile playerProfile;
    public OAuthRequestEvent oauth;

    @Override
    public String getType() {
        return "auth";
    }

    public static class OAuthRequestEvent {
        public String accessToken;
        public long expire;
    }
}
