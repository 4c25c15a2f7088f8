// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.auth;

import pro.gravit.launcher.base.events.request.GetAvailabilityAuthRequestEvent;
import pro.gravit.launcher.base.request.Request;

/** Stand-in for the launcher core API (the host that loads this runtime): asks for the server's auth methods. */
public class GetAvailabilityAuthRequest extends Request<GetAvailabilityAuthRequestEvent> {
    @Override
    public String getType() {
        return "getAvailabilityAuth";
    }
}
