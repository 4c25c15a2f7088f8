// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.update;

import pro.gravit.launcher.base.events.request.ProfilesRequestEvent;
import pro.gravit.launcher.base.request.Request;

/** Stand-in for the launcher core API (the host that loads this runtime): asks for the server's profiles. */
public class ProfilesRequest extends Request<ProfilesRequestEvent> {
    @Override
    public String getType() {
        return "profiles";
    }
}
