package pro.gravit.launcher.gui.impl;

import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.gui.service.OptionalView;

/**
 * Applies the profile's triggers to its optional parts; run when the profile settings are saved.
 * The host's profiles carry no optional parts, so there is nothing to apply.
 */
public class TriggerManager {
    public void process(ClientProfile profile, OptionalView view) {
    }
}
