/*
 * Picks the scene to open in place of a requested server-menu scene. When the profile service
 * holds exactly one non-null profile, it makes that profile current, stores its UUID as the last
 * profile in runtime settings, and returns the server info scene. Otherwise the requested scene
 * comes back unchanged.
 */
package pro.gravit.launcher.gui.core;

import java.util.List;

import pro.gravit.launcher.core.api.features.ProfileFeatureAPI;
import pro.gravit.launcher.gui.core.impl.FxScene;
import pro.gravit.launcher.gui.scenes.servermenu.ServerMenuScene;

public final class TysaSingleProfile {
    private TysaSingleProfile() {}

    // With exactly one profile available, skip the server menu and open that profile's info scene directly.
    public static FxScene destination(JavaFXApplication application, FxScene fallback) {
        // Any target other than the server menu, or a missing profile service, GUI or info scene,
        // leaves navigation as requested and changes no state.
        if (!(fallback instanceof ServerMenuScene) || application.profileService == null || application.gui == null || application.gui.serverInfoScene == null) {
            return fallback;
        }
        List<ProfileFeatureAPI.ClientProfile> profiles = application.profileService.getProfiles();
        if (profiles == null || profiles.size() != 1 || profiles.get(0) == null) {
            return fallback;
        }
        ProfileFeatureAPI.ClientProfile profile = profiles.get(0);
        application.profileService.setCurrentProfile(profile);
        application.runtimeSettings.lastProfile = profile.getUUID();
        return application.gui.serverInfoScene;
    }
}
