// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.events.request;

import java.util.List;

import pro.gravit.launcher.base.events.RequestEvent;
import pro.gravit.launcher.base.profiles.ClientProfile;

/** Stand-in for the launcher core API (the host that loads this runtime): the reply to {@code profiles}. */
public class ProfilesRequestEvent extends RequestEvent {
    public List<ClientProfile> profiles;

    @Override
    public String getType() {
        return "profiles";
    }
}
