// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request;

/** Stand-in for the launcher core API (the host that loads this runtime): anything the LaunchServer sends, named by its type. */
public interface WebSocketEvent {
    String getType();
}
