/*
 * Watches the JavaFX Application Thread for stalls when enabled by its own property or by startup
 * profiling. start creates one daemon scheduler that runs tick at a fixed interval. Each tick
 * either posts a runLater ping, storing its send time in PENDING_SINCE, or, while that ping is
 * still unanswered, measures how long it has waited and may log a warning with the FX thread's
 * stack. The ping clears PENDING_SINCE when it runs. LAST_REPORT limits how often stall reports
 * repeat.
 */
package pro.gravit.launcher.utils;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

import pro.gravit.utils.helper.LogHelper;
import pro.gravit.utils.helper.StartupProfiler;

public final class JavaFxUiProfiler {
    public static final String ENABLE_PROPERTY = "launcher.profileUi";
    public static final String THRESHOLD_PROPERTY = "launcher.profileUi.threshold";
    public static final String INTERVAL_PROPERTY = "launcher.profileUi.interval";

    /**
     * Ensures only the first enabled call to start creates a scheduler.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    /**
     * Zero means no ping is outstanding; otherwise it holds the nanoTime at which the pending ping
     * was posted.
     */
    private static final AtomicLong PENDING_SINCE = new AtomicLong();
    private static final AtomicLong LAST_REPORT = new AtomicLong();
    private static final AtomicLong PING_ID = new AtomicLong();

    private JavaFxUiProfiler() {
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean(ENABLE_PROPERTY) || StartupProfiler.isEnabled();
    }

    public static void start() {
        if (!isEnabled() || !STARTED.compareAndSet(false, true)) {
            return;
        }

        // Defaults are 200 ms and 100 ms. A ping stuck for good is then reported on the tick where
        // it is at least 200 ms old, and again no sooner than 200 ms after each report.
        long threshold = Long.getLong(THRESHOLD_PROPERTY, 200L);
        long interval = Long.getLong(INTERVAL_PROPERTY, 100L);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "JavaFX UI Profiler");
            // A daemon thread does not keep the JVM running after the launcher exits.
            thread.setDaemon(true);
            return thread;
        });

        LogHelper.info("[UI-PROFILER] enabled threshold=%dms interval=%dms", threshold, interval);
        executor.scheduleAtFixedRate(() -> tick(threshold), 0L, interval, TimeUnit.MILLISECONDS);
    }

    // Posts a ping to the FX thread; while a ping is still unanswered, reports how long the FX thread has been blocked
    private static void tick(long thresholdMillis) {
        long now = System.nanoTime();
        long pendingSince = PENDING_SINCE.get();
        if (pendingSince != 0L) {
            long blockedMillis = toMillis(now - pendingSince);
            long lastReport = LAST_REPORT.get();
            // For example, with a threshold of 200 ms, a ping blocked for 450 ms whose last report
            // was 150 ms ago is skipped on this tick.
            if (blockedMillis >= thresholdMillis && toMillis(now - lastReport) >= thresholdMillis) {
                if (LAST_REPORT.compareAndSet(lastReport, now)) {
                    LogHelper.warning("[UI-PROFILER] JavaFX Application Thread blocked for %dms", blockedMillis);
                    logFxThreadStack();
                }
            }
            // No new ping is posted while one is pending, so at most one is ever queued.
            return;
        }

        long id = PING_ID.incrementAndGet();
        if (!PENDING_SINCE.compareAndSet(0L, now)) {
            return;
        }

        try {
            Platform.runLater(() -> {
                long responseTime = System.nanoTime();
                // Clearing the mark lets the next tick post a fresh ping. Resetting LAST_REPORT
                // lets the next stall be reported without waiting.
                long requestedAt = PENDING_SINCE.getAndSet(0L);
                LAST_REPORT.set(0L);
                if (requestedAt == 0L) {
                    return;
                }

                long delayMillis = toMillis(responseTime - requestedAt);
                // A 250 ms delay with a 200 ms threshold is logged.
                if (delayMillis >= thresholdMillis) {
                    LogHelper.warning("[UI-PROFILER] JavaFX pulse delay %dms after ping #%d", delayMillis, id);
                }
            });
        } catch (IllegalStateException e) {
            PENDING_SINCE.set(0L);
        } catch (Throwable e) {
            PENDING_SINCE.set(0L);
            LogHelper.error(e);
        }
    }

    private static void logFxThreadStack() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // Only the first thread with this exact name is logged.
            if (!"JavaFX Application Thread".equals(entry.getKey().getName())) {
                continue;
            }

            StringBuilder message = new StringBuilder("[UI-PROFILER] JavaFX Application Thread stack:");
            for (StackTraceElement element : entry.getValue()) {
                message.append(System.lineSeparator()).append("  at ").append(element.toString());
            }
            LogHelper.warning(message.toString());
            return;
        }
        LogHelper.warning("[UI-PROFILER] JavaFX Application Thread stack not found");
    }

    private static long toMillis(long nanos) {
        // Integer division truncates, e.g. 1_999_999 ns gives 1 ms.
        return nanos / 1_000_000L;
    }
}
