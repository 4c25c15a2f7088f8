// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.events.request;

import pro.gravit.launcher.base.events.RequestEvent;

/** Stand-in for the launcher core API (the host that loads this runtime): the reply to {@code exit}, or the server ending the session on its own. */
public class ExitRequestEvent extends RequestEvent {
    public ExitReason reason;

    @Override
    public String getType() {
        return "exit";
    }

    public enum ExitReason {
        SERVER, CLIENT, TIMEOUT, NO_EXIT
    }
}
