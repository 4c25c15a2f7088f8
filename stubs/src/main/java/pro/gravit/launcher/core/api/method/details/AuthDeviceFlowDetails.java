// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.core.api.method.details;

import pro.gravit.launcher.core.api.method.AuthMethodDetails;

/** Stand-in for the launcher core API (the host that loads this runtime): a device-code login step. */
public interface AuthDeviceFlowDetails extends AuthMethodDetails {
    String url();

    boolean externalBrowserSupport();
}
