// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

import pro.gravit.launcher.base.events.request.AuthRequestEvent;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): a request to the LaunchServer. It goes out as its fields plus "type" and
 * "requestUUID" through the request service set with {@link #setRequestService}.
 */
public abstract class Request<R extends WebSocketEvent> {
    private static volatile RequestService requestService;
    private static volatile String authId;
    private static volatile AuthRequestEvent.OAuthRequestEvent oauth;

    public final UUID requestUUID = UUID.randomUUID();

    public abstract String getType();

    /** Sends this request and waits for the reply; a refused or unanswered request throws RequestException. */
    public R request() throws Exception {
        RequestService service = requestService;
        if (service == null) throw new RequestException(RequestException.CONNECTION_FAILED);
        try {
            return service.request(this).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    public static RequestService getRequestService() {
        return requestService;
    }

    public static void setRequestService(RequestService service) {
        requestService = service;
    }

    public static String getAuthId() {
        return authId;
    }

    /** Keeps the session's OAuth tokens (null drops them) for the auth method authId. */
    public static void setOAuth(String authId, AuthRequestEvent.OAuthRequestEvent oauth, long expire) {
        Request.authId = authId;
        Request.oauth = oauth;
    }

    public static AuthRequestEvent.OAuthRequestEvent getOAuth() {
        return oauth;
    }

    /** The stand-in keeps no extended tokens, so there is nothing to drop. */
    public static void clearExtendedTokens() {
    }
}
