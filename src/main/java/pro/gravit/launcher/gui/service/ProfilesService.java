/*
 * Holds the profile list and the selected profile. setProfile keeps one OptionalView for the
 * selected profile: a fresh one when the selection changes, and null when nothing is selected.
 */
package pro.gravit.launcher.gui.service;

import java.util.List;

import pro.gravit.launcher.base.profiles.ClientProfile;

/** The profiles the LaunchServer gave after sign-in and the one selected. */
public class ProfilesService {
    private List<ClientProfile> profiles;
    private ClientProfile profile;
    private OptionalView optionalView;

    public List<ClientProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<ClientProfile> profiles) {
        this.profiles = profiles;
    }

    public ClientProfile getProfile() {
        return profile;
    }

    public void setProfile(ClientProfile profile) {
        // Compared by reference, so setting the same profile again keeps the player's choices in
        // the current view.
        if (this.profile != profile) {
            optionalView = profile == null ? null : new OptionalView();
        }
        this.profile = profile;
    }

    public OptionalView getOptionalView() {
        return optionalView;
    }
}
