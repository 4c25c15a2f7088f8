package pro.gravit.launcher.gui.service;

/** The selected profile's optional parts as the player set them (PLACEHOLDER: filled by the settings issue). */
public class OptionalView {
}
