// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.events.request;

import java.util.Collections;
import java.util.List;

import pro.gravit.launcher.base.events.RequestEvent;
import pro.gravit.launcher.core.api.method.AuthMethod;
import pro.gravit.launcher.core.api.method.AuthMethodDetails;

/** Stand-in for the launcher core API (the host that loads this runtime): the reply to {@code getAvailabilityAuth}, the server's auth methods. */
public class GetAvailabilityAuthRequestEvent extends RequestEvent {
    public List<AuthAvailability> list;

    @Override
    public String getType() {
        return "getAvailabilityAuth";
    }

    /** One auth method; it serves as the API's {@link AuthMethod}. */
    public static class AuthAvailability implements AuthMethod {
        public String name;
        public String displayName;
        public boolean visible;
        public List<AuthAvailabilityDetails> details;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public List<AuthMethodDetails> getDetails() {
            return details == null ? List.of() : Collections.unmodifiableList(details);
        }
    }

    /** One step of a method; on the wire an object named by its "type" (see ClientWebSocketService.details). */
    public interface AuthAvailabilityDetails extends AuthMethodDetails {
    }
}
