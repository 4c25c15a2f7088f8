/*
 * Logs startup milestones when a system property enables it, with times measured from class
 * initialization. mark reports the time since the previous mark. markSince reports the time since
 * a checkpoint the caller took, and it also moves the shared lastNanos so the next mark measures
 * from it. finish reports only the total. Each line is tagged with a name read from a property,
 * default "launcher".
 */
package pro.gravit.utils.helper;

public final class StartupProfiler {
    public static final String ENABLE_PROPERTY = "launcher.profileStartup";

    public static final String NAME_PROPERTY = "launcher.profileStartup.name";

    /**
     * Fixed when the class initializes, so totals count from first use of this class.
     */
    private static final long START_NANOS = System.nanoTime();

    private static long lastNanos = START_NANOS;

    private StartupProfiler() {
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean(ENABLE_PROPERTY);
    }

    public static void setDefaultName(String name) {
        if (System.getProperty(NAME_PROPERTY) == null) {
            System.setProperty(NAME_PROPERTY, name);
        }
    }

    /**
     * For example, marks at 120 ms and 350 ms total log a step of +230ms.
     */
    public static synchronized void mark(String message) {
        if (!isEnabled()) {
            return;
        }

        long now = System.nanoTime();
        long totalTime = toMillis(now - START_NANOS);
        long diff = toMillis(now - lastNanos);
        lastNanos = now;

        LogHelper.info("[STARTUP:%s] +%dms total | +%dms step | %s",
                getName(), totalTime, diff, message);
    }

    public static void mark(String format, Object... args) {
        if (!isEnabled()) {
            return;
        }
        // Formatting happens only after the enabled check, so no string is built when profiling is
        // off.
        mark(String.format(format, args));
    }

    /**
     * Returns a raw nanoTime value to pass later as since.
     */
    public static synchronized long checkpoint() {
        return System.nanoTime();
    }

    public static void markSince(long since, String message) {
        if (!isEnabled()) {
            return;
        }

        long now = System.nanoTime();
        long totalTime = toMillis(now - START_NANOS);
        long diff = toMillis(now - since);
        // The step uses since, but lastNanos still moves here so a following mark measures from
        // this point.
        synchronized (StartupProfiler.class) {
            lastNanos = now;
        }

        LogHelper.info("[STARTUP:%s] +%dms total | +%dms step | %s",
                getName(), totalTime, diff, message);
    }

    public static void markSince(long since, String format, Object... args) {
        if (!isEnabled()) {
            return;
        }
        markSince(since, String.format(format, args));
    }

    public static void finish(String message) {
        if (!isEnabled()) {
            return;
        }

        long now = System.nanoTime();
        LogHelper.info("[STARTUP:%s] total=%dms | %s",
                getName(), toMillis(now - START_NANOS), message);
    }

    private static String getName() {
        // Read on every call, so a name set later still applies.
        return System.getProperty(NAME_PROPERTY, "launcher");
    }

    private static long toMillis(long nanos) {
        return nanos / 1_000_000L;
    }
}
