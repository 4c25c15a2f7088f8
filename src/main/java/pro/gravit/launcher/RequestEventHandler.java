/*
 * Relays websocket events to ClientService listeners. An auth event reports the converted player
 * profile through onAuthorized. An exit event with any reason except NO_EXIT reports a null
 * profile the same way. Every path returns false.
 */
package pro.gravit.launcher;

import pro.gravit.launcher.base.events.request.AuthRequestEvent;
import pro.gravit.launcher.base.events.request.ExitRequestEvent;
import pro.gravit.launcher.base.request.RequestService;
import pro.gravit.launcher.base.request.WebSocketEvent;

public class RequestEventHandler implements RequestService.EventHandler {
    @Override
    public <T extends WebSocketEvent> boolean eventHandle(T event) {
        if (event instanceof AuthRequestEvent authEvent) {
            // An auth event without a player profile is ignored.
            if (authEvent.playerProfile == null) return false;
            ClientService.INSTANCE.notifyListeners(l -> l.onAuthorized(ClientService.toProfile(authEvent.playerProfile)));
        }
        if (event instanceof ExitRequestEvent exitEvent) {
            if (exitEvent.reason == ExitRequestEvent.ExitReason.NO_EXIT) return false;
            ClientService.INSTANCE.notifyListeners(l -> l.onAuthorized((UserProfile) null));
        }
        return false;
    }
}
