package pro.gravit.launcher;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.scene.input.ClipboardContent;

import pro.gravit.launcher.gui.pc.PcLogView;
import pro.gravit.utils.helper.LogHelper;

/**
 * One run of the client under the debug scene: its output (errors included) goes live to the log
 * view; the callbacks run on the FX thread when the client runs and when it exits, with the exit
 * code (0 when this session killed it on request). Once closed, the session reports nothing more.
 */
public class DebugSession {
    private final PcLogView logView;
    /** Closing the session also stops a client still running. */
    private final boolean killOnClose;
    private final Runnable onRunning;
    private final IntConsumer onExit;
    private volatile Process process;
    /** The client this session stopped on request; its exit is reported as 0. */
    private volatile Process killed;
    private volatile boolean closed;

    public DebugSession(PcLogView logView, boolean killOnClose, Runnable onRunning, IntConsumer onExit) {
        this.logView = logView;
        this.killOnClose = killOnClose;
        this.onRunning = onRunning;
        this.onExit = onExit;
    }

    /** Starts the session on an empty log. */
    public void start() {
        logView.clear();
    }

    /** Runs the started client in this session: its output is read into the log until it exits. */
    public void attach(Process client) {
        process = client;
        Charset charset = Charset.forName(System.getProperty("native.encoding", "UTF-8"), Charset.defaultCharset());
        Thread.ofPlatform().daemon().name("client-log").start(() -> {
            try (Reader reader = new InputStreamReader(client.getInputStream(), charset)) {
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) >= 0) {
                    if (!closed) {
                        logView.append(new String(buffer, 0, read));
                    }
                }
            } catch (IOException e) {
                LogHelper.debug("Client output closed: %s", e);
            }
            int code;
            try {
                code = client.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            logView.flushPartial();
            int reported = killed == client ? 0 : code;
            Platform.runLater(() -> {
                if (!closed) {
                    onExit.accept(reported);
                }
            });
        });
        Platform.runLater(() -> {
            if (!closed && client.isAlive()) {
                onRunning.run();
            }
        });
    }

    public boolean isRunning() {
        Process current = process;
        return current != null && current.isAlive();
    }

    /** Stops the client (with its child processes). */
    public void kill() {
        Process current = process;
        if (current != null && current.isAlive()) {
            killed = current;
            current.descendants().forEach(ProcessHandle::destroy);
            current.destroy();
        }
    }

    /** Puts the whole log on the system clipboard; call on the FX thread. */
    public void copyLog() {
        ClipboardContent content = new ClipboardContent();
        content.putString(getLogText());
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
    }

    public String getLogText() {
        return logView.getText();
    }

    /** Adds a line of the launcher's own to the log. */
    public void log(String line) {
        logView.append(line + "\n");
    }

    /** Ends the session; the client is killed too when the session was made to do so. */
    public void close() {
        if (killOnClose) {
            kill();
        }
        closed = true;
    }
}
