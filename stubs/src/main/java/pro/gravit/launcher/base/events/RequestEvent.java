// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.events;

import java.util.UUID;

import pro.gravit.launcher.base.request.WebSocketEvent;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): a reply to a request, carrying that request's UUID; server-pushed events have none.
 */
public abstract class RequestEvent implements WebSocketEvent {
    public UUID requestUUID;
}
