/*
 * Small Swing window that shows a title, a status line and a progress bar during self-update.
 * create builds the window on the event thread and waits for it. If that fails, frame stays null
 * and each later call does nothing. setStatus, setProgress and close queue their changes on the
 * event thread, so any thread can call them.
 */
package pro.gravit.launcher;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Маленькое окно самообновления — свой бренд, плашка, прогресс. */
final class UpdateWindow {
    private JFrame frame;
    private JLabel statusLabel;
    private JProgressBar progressBar;

    private UpdateWindow() { }

    static UpdateWindow create() {
        UpdateWindow window = new UpdateWindow();
        try {
            SwingUtilities.invokeAndWait(window::init);
        } catch (Throwable t) {
            window.frame = null;
        }
        return window;
    }

    private void init() {
        try {
            // A look-and-feel that cannot be set is ignored, and the default one stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) { }
        JPanel root = new JPanel(new BorderLayout(0, 10));
        root.setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));
        JLabel title = new JLabel("Обновляем лаунчер FineMine");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        statusLabel = new JLabel("Связываемся с сервером…");
        // The 0 to 1000 range gives tenths of a percent, and the bar stays indeterminate until the
        // first real progress arrives.
        progressBar = new JProgressBar(0, 1000);
        progressBar.setIndeterminate(true);
        root.add(title, BorderLayout.NORTH);
        root.add(statusLabel, BorderLayout.CENTER);
        root.add(progressBar, BorderLayout.SOUTH);

        frame = new JFrame("FineMine");
        // The user cannot close the window; only close disposes it.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setContentPane(root);
        frame.setSize(440, 150);
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    void setStatus(String text) {
        if (frame == null) return;
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    void setProgress(long done, long total) {
        // An unknown or zero total leaves the bar unchanged and avoids division by zero.
        if (frame == null || total <= 0) return;
        // Example: 3 MB done of 12 MB gives 3 * 1000 / 12 = 250, and a done value above total is
        // capped at 1000.
        int value = (int) Math.min(1000, done * 1000 / total);
        SwingUtilities.invokeLater(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setValue(value);
        });
    }

    void close() {
        if (frame == null) return;
        SwingUtilities.invokeLater(frame::dispose);
    }
}
