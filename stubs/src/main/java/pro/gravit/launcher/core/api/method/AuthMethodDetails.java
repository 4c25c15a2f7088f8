// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.core.api.method;

/** Stand-in for the launcher core API (the host that loads this runtime): one step of an auth method. */
public interface AuthMethodDetails {
}
