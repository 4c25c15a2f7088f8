package pro.gravit.launcher;

import java.util.List;

/** A command the launcher starts when it exits, set to restart itself; null for a plain exit. */
public final class RestartState {
    public static volatile List<String> restartCommand;

    private RestartState() {
    }
}
