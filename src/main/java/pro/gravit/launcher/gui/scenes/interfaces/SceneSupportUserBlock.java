package pro.gravit.launcher.gui.scenes.interfaces;

import pro.gravit.launcher.gui.components.UserBlock;

/** A scene that shows the signed-in player. */
public interface SceneSupportUserBlock {
    UserBlock getUserBlock();
}
