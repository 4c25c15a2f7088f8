package pro.gravit.launcher;

import org.junit.jupiter.api.Test;

import java.awt.Frame;
import java.util.Arrays;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateWindowTest {
    @Test
    void showsStatusAndProgressThenCloses() throws Exception {
        UpdateWindow window = UpdateWindow.create();
        JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> "FineMine".equals(f.getTitle()) && f.isDisplayable())
                .findFirst().orElseThrow();
        JPanel root = (JPanel) frame.getContentPane();
        JProgressBar bar = (JProgressBar) root.getComponent(2);
        assertTrue(bar.isIndeterminate());

        window.setProgress(10, 0);
        window.setStatus("Скачиваем 2 из 8");
        window.setProgress(512, 2048);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("Скачиваем 2 из 8", ((JLabel) root.getComponent(1)).getText());
        assertFalse(bar.isIndeterminate());
        assertEquals(250, bar.getValue());
        window.setProgress(5000, 2048);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1000, bar.getValue());

        window.close();
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(frame.isDisplayable());
    }
}
