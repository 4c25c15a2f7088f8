// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.core.api.features;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import pro.gravit.launcher.core.api.method.AuthMethod;

/** Stand-in for the launcher core API (the host that loads this runtime): the calls on {@code LauncherAPIHolder.core()}. */
public interface CoreFeatureAPI {
    CompletableFuture<List<AuthMethod>> getAuthMethods();
}
