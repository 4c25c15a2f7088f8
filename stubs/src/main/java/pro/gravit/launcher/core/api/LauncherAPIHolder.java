// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.core.api;

import pro.gravit.launcher.base.request.RequestCoreFeatureAPIImpl;
import pro.gravit.launcher.core.api.features.CoreFeatureAPI;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): holds the API the runtime calls. The start sets a
 * {@code RequestOfflineModeAPIImpl} when it falls back to offline mode; until something is set,
 * the API sends its requests through {@code Request.getRequestService()}.
 */
public final class LauncherAPIHolder {
    private static volatile CoreFeatureAPI core = new RequestCoreFeatureAPIImpl();

    private LauncherAPIHolder() {
    }

    public static CoreFeatureAPI core() {
        return core;
    }

    public static void setCoreAPI(CoreFeatureAPI api) {
        core = api;
    }
}
