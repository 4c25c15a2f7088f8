package pro.gravit.launcher.gui.pc;

import javafx.animation.Interpolator;

/// Кривая с лёгким «отскоком» за конечное значение (back-out).
class SpringInterpolator extends Interpolator {
    @Override
    protected double curve(double t) {
        double s = 1.201580;
        // Gives 0 at t=0 and 1 at t=1; s sets the overshoot.
        return 1.0 + (s + 1.0) * Math.pow(t - 1.0, 3.0) + s * Math.pow(t - 1.0, 2.0);
    }
}
