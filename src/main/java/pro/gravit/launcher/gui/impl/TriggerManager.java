package pro.gravit.launcher.gui.impl;

import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.gui.service.OptionalView;

/** Applies the profile's triggers to its optional parts (PLACEHOLDER: filled by the settings issue). */
public class TriggerManager {
    public void process(ClientProfile profile, OptionalView view) {
    }
}
