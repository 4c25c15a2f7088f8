/*
 * Shows a fixed 600x350 undecorated splash window and keeps it animated. The constructor builds
 * the frame around a canvas component and chooses a transparent or shaped window depending on
 * platform support. It then shows the frame and starts a Swing timer that repaints every 16 ms.
 * Painting is static and driven only by a time value t. drawFrame lays down background gradients,
 * drifting particles, a border, a glowing logo, three centered text lines and a sliding progress
 * segment, so any instant can be drawn on demand. close stops the timer before disposing the
 * frame.
 */
package pro.gravit.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * Launcher start screen: an undecorated rounded window with an animated background, the logo,
 * title, subtitle, an indeterminate progress bar and a footer line.
 */
public final class StartScreen implements Closeable {

    public static final int WIDTH = 600;
    public static final int HEIGHT = 350;

    private static final double INSET = 20;
    private static final Color BACKGROUND = new Color(0x15181D);
    private static final Color GRADIENT_END = new Color(0x16202B);
    private static final Color BORDER = new Color(0x2A2D31);
    private static final Color PROGRESS_TRACK = new Color(0x2F3237);
    private static final Color TITLE_COLOR = Color.WHITE;
    private static final Color SUBTITLE_COLOR = new Color(0x9A9FA8);
    private static final Color FOOTER_COLOR = new Color(0x80868F);
    private static final Color PROGRESS_COLOR = new Color(0x007FC7);
    private static final Color GLOW_COLOR = new Color(0x00A3FF);
    private static final Color LOGO_BACKGROUND = new Color(0xD9D9D9);
    private static final Color LOGO_FOREGROUND = new Color(0x1D1D1D);
    private static final double GLOW_X = (double) WIDTH / 2;
    /**
     * Vertical center of the logo, its shadow, and (shifted 10 px up) the background glow.
     */
    private static final double CENTER_Y = 103;
    private static final double LOGO_SIZE = 104;
    /**
     * Centers the bar horizontally: (600 - 238) / 2 = 181, so the bar spans x 181 to 419.
     */
    private static final double BAR_X = 181;
    private static final double BAR_Y = 299;
    private static final double BAR_WIDTH = 238;
    private static final double BAR_HEIGHT = 4;
    // Width of the moving progress segment relative to the bar width.
    private static final double SEGMENT_FRACTION = 0.38;
    /**
     * Length of one full sweep of the progress segment, measured in the same units as t.
     */
    private static final double BAR_PERIOD = 1.6;

    /**
     * Each row holds base x, base y, base alpha and phase offset, and drawParticles turns it into
     * a small drifting, pulsing dot.
     */
    private static final double[][] PARTICLES = {
            {124, 99, 0.28, 0.0},
            {34, 154, 0.20, 1.7},
            {67, 255, 0.30, 3.1},
            {511, 124, 0.24, 4.4},
            {555, 217, 0.32, 2.2},
            {475, 283, 0.16, 5.3},
            {458, 46, 0.14, 0.9},
            {150, 312, 0.12, 3.8}
    };

    /**
     * Fonts load once during class initialization; if the resource is missing or unreadable they
     * fall back to SansSerif, and the footer font inherits whichever font the subtitle got.
     */
    private static final Font TITLE_FONT = loadFont("Rubik-Medium.ttf", Font.BOLD, 41);
    private static final Font SUBTITLE_FONT = loadFont("Rubik-Regular.ttf", Font.PLAIN, 14);
    private static final Font FOOTER_FONT = SUBTITLE_FONT.deriveFont(11f);

    final String title;
    private final String heading;
    private final String status;
    /**
     * Set by the field initializer, so it is captured before any constructor statement runs.
     */
    final long startNanos = System.nanoTime();
    private final JFrame frame;
    private final Timer repaintTimer;

    public StartScreen(String title, String heading, String status) {
        this.title = title;
        this.heading = heading;
        this.status = status;
        frame = new JFrame(title);
        frame.setUndecorated(true);
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setIconImages(createIcons());
        JComponent canvas = new StartScreenCanvas(this, heading, status);
        // With a transparent content pane, the window corners outside the rounded shape are not
        // filled in by Swing.
        canvas.setOpaque(false);
        canvas.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        frame.setContentPane(canvas);
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // With per-pixel translucency the frame background is fully transparent (alpha 0), and the
        // rounded corners come from painting alone. Without it the background is solid, and the
        // window is clipped to the rounded rectangle only when shaping is supported; otherwise
        // square corners in BACKGROUND show.
        if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
            frame.setBackground(new Color(0, true));
        } else {
            frame.setBackground(BACKGROUND);
            if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
                frame.setShape(windowShape());
            }
        }
        // pack sizes the frame to the canvas preferred size before centering it on screen, because
        // centering with a null reference uses the current size.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // 16 ms gives roughly 60 repaints per second; the Swing timer fires on the event thread,
        // where repaint requests belong.
        repaintTimer = new Timer(16, e -> canvas.repaint());
        repaintTimer.start();
    }

    @Override
    public void close() {
        // Stopping the timer first means no further repaint is requested for a frame that has been
        // disposed.
        repaintTimer.stop();
        frame.dispose();
    }

    /**
     * Uses no instance state, so it can paint the screen into any Graphics2D at any time t.
     */
    public static void drawFrame(Graphics2D g, double t, String title, String heading, String status) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        RoundRectangle2D shape = windowShape();
        // The background layers are clipped to the rounded shape. The previous clip is restored
        // before the border is drawn so its stroke is not cut off.
        Shape previousClip = g.getClip();
        g.clip(shape);
        // The top 35% (0 to 122.5 px) stays plain BACKGROUND, and the colour then blends to
        // GRADIENT_END at the bottom edge.
        g.setPaint(new LinearGradientPaint(0, 0, 0, HEIGHT,
                new float[]{0f, 0.35f, 1f}, new Color[]{BACKGROUND, BACKGROUND, GRADIENT_END}));
        g.fill(shape);
        // The glow is centered 10 px above the logo center (y 93) with radius 250. Its alpha goes
        // from 0.16, which is 41 of 255, down to 0.
        g.setPaint(new RadialGradientPaint(new Point2D.Double(GLOW_X, CENTER_Y - 10), 250,
                new float[]{0, 1}, new Color[]{withAlpha(GLOW_COLOR, 0.16), withAlpha(GLOW_COLOR, 0)}));
        g.fill(shape);
        drawParticles(g, t);
        g.setClip(previousClip);
        g.setColor(BORDER);
        g.setStroke(new BasicStroke(1f));
        // Offsetting by 0.5 and shrinking by 1 keeps the 1 px stroke on pixel centers from 0.5 to
        // 599.5, inside the window.
        g.draw(new RoundRectangle2D.Double(0.5, 0.5, WIDTH - 1, HEIGHT - 1, 40, 40));
        double logoLeft = GLOW_X - LOGO_SIZE / 2;
        double logoTop = CENTER_Y - LOGO_SIZE / 2;
        // 52 + 26 = 78. The middle stop at 52 / 78 ≈ 0.667 places alpha 0.32 exactly at the logo
        // edge; alpha is 0.5 at the center and 0 at radius 78, which matches the 156 px ellipse
        // filled next.
        double shadowRadius = LOGO_SIZE / 2 + 26;
        g.setPaint(new RadialGradientPaint(new Point2D.Double(GLOW_X, CENTER_Y), (float) shadowRadius,
                new float[]{0, (float) (LOGO_SIZE / 2 / shadowRadius), 1},
                new Color[]{withAlpha(GLOW_COLOR, 0.5), withAlpha(GLOW_COLOR, 0.32), withAlpha(GLOW_COLOR, 0)}));
        g.fill(new Ellipse2D.Double(logoLeft - 26, logoTop - 26, LOGO_SIZE + 52, LOGO_SIZE + 52));
        drawLogo(g, logoLeft, logoTop, LOGO_SIZE);
        // Baselines 209 and 236 place the title and heading under the logo, and the footer at 325
        // sits below the progress bar at y 299.
        drawCentered(g, title, TITLE_FONT, TITLE_COLOR, 209);
        drawCentered(g, heading, SUBTITLE_FONT, SUBTITLE_COLOR, 236);
        drawProgress(g, t);
        drawCentered(g, status, FOOTER_FONT, FOOTER_COLOR, 325);
    }

    private static RoundRectangle2D windowShape() {
        return new RoundRectangle2D.Double(0, 0, WIDTH, HEIGHT, 40, 40);
    }

    private static void drawParticles(Graphics2D g, double t) {
        for (double[] p : PARTICLES) {
            // The dot drifts within ±3 px horizontally and ±2 px vertically around its base point.
            // The phase offset keeps dots out of step with each other.
            double x = p[0] + 3 * Math.sin(t * 0.35 + p[3]);
            double y = p[1] + 2 * Math.cos(t * 0.27 + p[3]);
            // Alpha swings between 0.5 and 1.0 times the base alpha. For the first particle (base
            // 0.28) that is 0.14 to 0.28, or about 36 to 71 of 255.
            double alpha = p[2] * (0.75 + 0.25 * Math.sin(t * 1.1 + p[3] * 2));
            g.setColor(withAlpha(Color.WHITE, alpha));
            g.fill(new Ellipse2D.Double(x - 1.3, y - 1.3, 2.6, 2.6));
        }
    }

    private static void drawProgress(Graphics2D g, double t) {
        RoundRectangle2D bar = new RoundRectangle2D.Double(BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT, BAR_HEIGHT, BAR_HEIGHT);
        g.setColor(PROGRESS_TRACK);
        g.fill(bar);
        // For non-negative t this maps time to a fraction in [0, 1): t = 2.0 gives (2.0 % 1.6) /
        // 1.6 = 0.25.
        double cycle = (t % BAR_PERIOD) / BAR_PERIOD;
        // cubic ease-in-out
        double ease = cycle < 0.5 ? 4 * cycle * cycle * cycle : 1 - Math.pow(-2 * cycle + 2, 3) / 2;
        // 238 · 0.38 = 90.44 px.
        double width = BAR_WIDTH * SEGMENT_FRACTION;
        // At ease 0 the segment starts fully left of the bar (x 90.56). At ease 1 it ends fully
        // right of it (x 419), so it slides in and out. Clipping to the bar hides the parts that
        // overhang.
        double left = BAR_X - width + (BAR_WIDTH + width) * ease;
        // The clip is restored so that text drawn afterwards is not confined to the bar.
        Shape saved = g.getClip();
        g.clip(bar);
        g.setColor(PROGRESS_COLOR);
        g.fill(new RoundRectangle2D.Double(left, BAR_Y, width, BAR_HEIGHT, BAR_HEIGHT, BAR_HEIGHT));
        g.setClip(saved);
    }

    private static void drawCentered(Graphics2D g, String text, Font font, Color color, double baseline) {
        // Null or empty strings are skipped, so an absent heading or status leaves its line blank.
        if (text == null || text.isEmpty()) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        double width = font.getStringBounds(text, g.getFontRenderContext()).getWidth();
        // Centers on the window width: text measuring 200 px starts at x = (600 - 200) / 2 = 200.
        g.drawString(text, (WIDTH - (float) width) / 2, (float) baseline);
    }

    /**
     * Draws in a 430-unit design space scaled to size; 104 gives a scale of about 0.242. It works
     * on a copy of the graphics so the translate, scale and hints do not leak to the caller, and
     * the copy is disposed even if drawing throws.
     */
    public static void drawLogo(Graphics2D canvas, double x, double y, double size) {
        Graphics2D g = (Graphics2D) canvas.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.translate(x, y);
            double scale = size / 430;
            g.scale(scale, scale);
            Ellipse2D backdrop = new Ellipse2D.Double(0, 0, 430, 430);
            g.setColor(LOGO_BACKGROUND);
            g.fill(backdrop);
            // The blue radial wash is laid over the grey disc, from an off-center point, so the
            // disc shades from blue to grey.
            g.setPaint(new RadialGradientPaint(new Point2D.Double(52.8286, 81.0857), 423.36f,
                    new float[]{0, 1}, new Color[]{GLOW_COLOR, withAlpha(GLOW_COLOR, 0)}));
            g.fill(backdrop);
            g.setColor(LOGO_FOREGROUND);
            // The dark ellipse sits slightly inside the 430-unit disc (x up to 408.3, y up to
            // 411.4), leaving a coloured ring around it.
            g.fill(new Ellipse2D.Double(21.655, 18.561000000000007, 386.690, 392.878));
            g.setColor(Color.WHITE);
            g.fill(logoPath());
        } finally {
            g.dispose();
        }
    }

    private static Path2D logoPath() {
        // With even-odd filling, the three quadrilaterals drawn inside the outer hexagon become
        // holes. What remains white is the hexagon with those shapes cut out.
        Path2D path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        addPolygon(path, 102.086, 151.664, 214.791, 89.7122, 327.914, 151.664,
                327.914, 281.22, 215, 343.381, 102.086, 281.22);
        addPolygon(path, 117.949, 271.592, 117.949, 171.129, 206.443, 220.314, 206.443, 320.359);
        addPolygon(path, 223.349, 320.359, 223.349, 220.314, 312.678, 171.129, 312.678, 271.592);
        addPolygon(path, 304.747, 157.525, 215, 205.454, 125.462, 157.525, 215, 106.665);
        return path;
    }

    /**
     * Coordinates are x,y pairs: the first pair starts the shape, each later pair adds an edge,
     * and the shape is closed. An odd count would index past the array end.
     */
    private static void addPolygon(Path2D path, double... coordinates) {
        path.moveTo(coordinates[0], coordinates[1]);
        for (int i = 2; i < coordinates.length; i += 2) {
            path.lineTo(coordinates[i], coordinates[i + 1]);
        }
        path.closePath();
    }

    private static List<Image> createIcons() {
        List<Image> icons = new ArrayList<>();
        // Each icon size is rendered from the same vector logo so the platform can pick the
        // closest size without scaling a bitmap.
        for (int size : new int[]{16, 20, 24, 32, 40, 48, 64, 128, 256}) {
            BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = icon.createGraphics();
            drawLogo(g, 0, 0, size);
            g.dispose();
            icons.add(icon);
        }
        return icons;
    }

    /**
     * Alpha is clamped to [0, 1] and rounded onto 0 to 255. For example 0.16 becomes 41, 0.32
     * becomes 82, and 0.5 becomes 128 because Math.round rounds halves up.
     */
    private static Color withAlpha(Color color, double alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(),
                (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255));
    }

    /**
     * A loaded font keeps its own style and only the size changes; fallbackStyle applies only to
     * the SansSerif fallback, whose size is rounded (41 stays 41). Try-with-resources closes the
     * stream because createFont does not.
     */
    private static Font loadFont(String fileName, int fallbackStyle, float size) {
        try (InputStream in = StartScreen.class.getResourceAsStream("/politcubes/startscreen/" + fileName)) {
            if (in != null) {
                return Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(size);
            }
        } catch (Exception ignored) {
        }
        return new Font(Font.SANS_SERIF, fallbackStyle, Math.round(size));
    }
}
