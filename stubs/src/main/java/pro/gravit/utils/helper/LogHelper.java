// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.utils.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the launcher core's log helper (the host that loads this runtime): formats with
 * String.format when arguments are given and writes through slf4j.
 */
public final class LogHelper {
    private static final Logger LOG = LoggerFactory.getLogger("launcher");

    private LogHelper() {
    }

    public static void debug(String message, Object... args) {
        if (LOG.isDebugEnabled()) LOG.debug(format(message, args));
    }

    public static void info(String message, Object... args) {
        LOG.info(format(message, args));
    }

    public static void warning(String message, Object... args) {
        LOG.warn(format(message, args));
    }

    public static void error(String message, Object... args) {
        LOG.error(format(message, args));
    }

    public static void error(Throwable e) {
        LOG.error(String.valueOf(e), e);
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
