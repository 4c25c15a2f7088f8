/*
 * A Swing component that draws the start screen animation: each paint takes the seconds since the
 * screen's start time and passes them, with the title, heading and status, to
 * StartScreen.drawFrame.
 */
package pro.gravit.launcher;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/** Paints the start screen's frame for the time elapsed since the screen was built. */
final class StartScreenCanvas extends JComponent {
    private final StartScreen screen;
    private final String heading;
    private final String status;

    StartScreenCanvas(StartScreen screen, String heading, String status) {
        this.screen = screen;
        this.heading = heading;
        this.status = status;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Draws on a copy of the Graphics so that settings drawFrame changes do not carry into
        // other painting; the finally block disposes the copy.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // Nanoseconds to seconds, e.g. 1_500_000_000 ns elapsed gives t = 1.5.
            double t = (System.nanoTime() - screen.startNanos) / 1_000_000_000D;
            StartScreen.drawFrame(g, t, screen.title, heading, status);
        } finally {
            g.dispose();
        }
    }
}
