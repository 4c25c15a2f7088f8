/*
 * Animation timer that calls the owning map's tick on every JavaFX pulse while it is started.
 */
package pro.gravit.launcher.gui.pc;

import javafx.animation.AnimationTimer;

class PcBlueMapTicker extends AnimationTimer {
    final PcBlueMap owner;

    PcBlueMapTicker(PcBlueMap owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void handle(long now) {
        owner.tick();
    }
}
