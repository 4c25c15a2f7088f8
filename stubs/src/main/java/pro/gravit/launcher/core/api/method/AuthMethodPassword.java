// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.core.api.method;

import pro.gravit.launcher.base.request.auth.AuthRequest;

/** Stand-in for the launcher core API (the host that loads this runtime): the credential of an auth step; sent as the password of an auth request. */
public interface AuthMethodPassword extends AuthRequest.AuthPasswordInterface {
}
