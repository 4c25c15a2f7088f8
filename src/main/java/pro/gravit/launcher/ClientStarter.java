package pro.gravit.launcher;

/** Starts the client in a debug session; the debug scene keeps it to restart the client. */
@FunctionalInterface
public interface ClientStarter {
    void start(DebugSession session) throws Exception;
}
