// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.core.api.features;

/** Stand-in for the launcher core API (the host that loads this runtime): the profile view of the API. */
public interface ProfileFeatureAPI {
    interface ClientProfile {
        String getName();

        String getProperty(String name);
    }
}
