// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.core.api.method;

import java.util.List;

/** Stand-in for the launcher core API (the host that loads this runtime): one way to log in, with its steps. */
public interface AuthMethod {
    String getName();

    String getDisplayName();

    boolean isVisible();

    List<AuthMethodDetails> getDetails();
}
