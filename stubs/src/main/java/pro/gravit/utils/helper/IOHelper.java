// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.utils.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Stand-in for the launcher core's IO helper (the host that loads this runtime): the calls the
 * runtime makes on it.
 */
public final class IOHelper {
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    private IOHelper() {
    }

    /** The jar or classes folder the class was loaded from. */
    public static Path getCodeSource(Class<?> clazz) {
        try {
            return Path.of(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static InputStream newInput(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    /** The java executable of the given Java home, or of the running JVM when it is null. */
    public static Path resolveJavaBin(Path javaDir) {
        Path home = javaDir == null ? Path.of(System.getProperty("java.home")) : javaDir;
        return home.resolve("bin").resolve(WINDOWS ? "java.exe" : "java");
    }
}
