// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.auth;

import pro.gravit.launcher.base.events.request.AuthRequestEvent;
import pro.gravit.launcher.base.request.Request;

/** Stand-in for the launcher core API (the host that loads this runtime): log in with a login and a credential. */
public class AuthRequest extends Request<AuthRequestEvent> {
    public final String login;
    public final AuthPasswordInterface password;
    public final String auth_id;
    public final boolean getSession;
    public final ConnectTypes authType;

    public AuthRequest(String login, AuthPasswordInterface password, String authId, boolean getSession, ConnectTypes authType) {
        this.login = login;
        this.password = password;
        this.auth_id = authId;
        this.getSession = getSession;
        this.authType = authType;
    }

    @Override
    public String getType() {
        return "auth";
    }

    public enum ConnectTypes {
        CLIENT, API
    }

    /** A credential; on the wire an object named by its "type" (see ClientWebSocketService.passwords). */
    public interface AuthPasswordInterface {
        boolean check();
    }
}
