// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.auth;

import pro.gravit.launcher.base.events.request.ExitRequestEvent;
import pro.gravit.launcher.base.request.Request;

/** Stand-in for the launcher core API (the host that loads this runtime): ends the session (all of the user's sessions with exitAll). */
public class ExitRequest extends Request<ExitRequestEvent> {
    public final boolean exitAll;
    public final String username;

    public ExitRequest(boolean exitAll, String username) {
        this.exitAll = exitAll;
        this.username = username;
    }

    @Override
    public String getType() {
        return "exit";
    }
}
