// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.core.api.method.details;

import pro.gravit.launcher.core.api.method.AuthMethodDetails;

/** Stand-in for the launcher core API (the host that loads this runtime): a login page step. */
public interface AuthWebDetails extends AuthMethodDetails {
    String url();

    String redirectUrl();

    boolean externalBrowserSupport();
}
