package pro.gravit.launcher.gui.service;

/** The selected profile's optional parts as the player set them (the host's profiles carry none). */
public class OptionalView {
}
