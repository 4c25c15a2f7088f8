/*
 * Builds 32-pixel tray icon images: a scaled copy of a base image, and an eight-frame animation of
 * a green outlined arrow climbing over that copy. upload calls idle for every frame, so each frame
 * starts from a fresh copy of the base. It then draws the arrow with the same quality hints that
 * idle uses.
 */
package pro.gravit.launcher.gui.pc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

final class PcTrayFrames {
    static final int SIZE = 32;
    /**
     * Frame i places the tip at a step of i/(FRAMES - 1), so the first frame sits at the bottom
     * position and the last frame at the top.
     */
    static final int FRAMES = 8;
    /**
     * The arrow's head triangle plus its shaft is 19 pixels tall.
     */
    private static final double HEAD_W = 18.0D;
    private static final double HEAD_H = 10.0D;
    private static final double SHAFT_W = 7.0D;
    private static final double SHAFT_H = 9.0D;
    /**
     * The head spans x from 12.5 to 30.5, which is the right side of the icon.
     */
    private static final double CENTER_X = 21.5D;
    private static final Color FILL = new Color(0x22C55E);
    private static final Color EDGE = new Color(0x0B3D1E);

    private PcTrayFrames() {
    }

    static BufferedImage idle(BufferedImage base) {
        // The ARGB target stays transparent wherever the base draws nothing.
        BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            quality(g);
            g.drawImage(base, 0, 0, SIZE, SIZE, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    static BufferedImage[] upload(BufferedImage base) {
        // The arrow rises from near the bottom edge until it has mostly left the icon.
        double top = -(HEAD_H + SHAFT_H) + 4.0D;
        double bottom = SIZE - 3.0D;
        BufferedImage[] frames = new BufferedImage[FRAMES];
        for (int i = 0; i < FRAMES; i++) {
            BufferedImage out = idle(base);
            Graphics2D g = out.createGraphics();
            try {
                quality(g);
                // The tip's y is 29 - 44*i/7: 29 at i=0 and -15 at i=7, and any part outside the
                // image is clipped.
                Path2D arrow = arrow(CENTER_X, bottom + (top - bottom) * i / (FRAMES - 1.0D));
                g.setColor(FILL);
                g.fill(arrow);
                // The stroke is drawn after the fill, so the outline covers the fill's edge.
                g.setStroke(new BasicStroke(1.6F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(EDGE);
                g.draw(arrow);
            } finally {
                g.dispose();
            }
            frames[i] = out;
        }
        return frames;
    }

    /**
     * The path traces tip, right head corner, shaft top, shaft bottom, then back up the left side;
     * y grows downward.
     */
    private static Path2D arrow(double cx, double tipY) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(cx, tipY);
        path.lineTo(cx + HEAD_W / 2.0D, tipY + HEAD_H);
        path.lineTo(cx + SHAFT_W / 2.0D, tipY + HEAD_H);
        path.lineTo(cx + SHAFT_W / 2.0D, tipY + HEAD_H + SHAFT_H);
        path.lineTo(cx - SHAFT_W / 2.0D, tipY + HEAD_H + SHAFT_H);
        path.lineTo(cx - SHAFT_W / 2.0D, tipY + HEAD_H);
        path.lineTo(cx - HEAD_W / 2.0D, tipY + HEAD_H);
        path.closePath();
        return path;
    }

    /**
     * Each new Graphics2D needs these hints set again.
     */
    private static void quality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }
}
