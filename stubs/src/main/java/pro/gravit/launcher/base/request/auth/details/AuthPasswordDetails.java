// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.auth.details;

import pro.gravit.launcher.base.events.request.GetAvailabilityAuthRequestEvent;

/** Stand-in for the launcher core API (the host that loads this runtime): the "password" step of an auth method. */
public class AuthPasswordDetails implements GetAvailabilityAuthRequestEvent.AuthAvailabilityDetails,
        pro.gravit.launcher.core.api.method.details.AuthPasswordDetails {
}
