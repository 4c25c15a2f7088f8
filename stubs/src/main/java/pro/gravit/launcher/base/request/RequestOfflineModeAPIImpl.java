// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): the API of an offline start (set through LauncherAPIHolder.setCoreAPI when the start
 * falls back to offline mode). Its requests go through the OfflineRequestService set then.
 */
public class RequestOfflineModeAPIImpl extends RequestCoreFeatureAPIImpl {
}
