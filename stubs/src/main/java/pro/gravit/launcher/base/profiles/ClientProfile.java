// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.profiles;

import java.util.Map;
import java.util.UUID;

import pro.gravit.launcher.core.api.features.ProfileFeatureAPI;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): a server profile as the LaunchServer's {@code profiles} reply gives it. The one profile
 * class; it also serves as {@link ProfileFeatureAPI.ClientProfile}.
 */
public class ClientProfile implements ProfileFeatureAPI.ClientProfile {
    private UUID uuid;
    private String title;
    private String version;
    private String dir;
    private int sortIndex;
    private String mainClass;
    private Map<String, String> properties;

    public UUID getUUID() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    /** The profile's name is its title. */
    @Override
    public String getName() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public String getDir() {
        return dir;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getMainClass() {
        return mainClass;
    }

    @Override
    public String getProperty(String name) {
        return properties == null ? null : properties.get(name);
    }

    @Override
    public String toString() {
        return title;
    }
}
