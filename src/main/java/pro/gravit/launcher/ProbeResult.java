/*
 * Holds the outcome of one mirror probe: timings in microseconds, throughput in bytes per second,
 * or an error reason.
 */
package pro.gravit.launcher;

public final class ProbeResult {
    public final boolean ok;
    public final long bodyMicros;
    public final long firstByteMicros;
    public final long throughputBps;
    public final String error;

    public ProbeResult(boolean ok, long bodyMicros, long firstByteMicros, long throughputBps, String error) {
        this.ok = ok;
        this.bodyMicros = bodyMicros;
        this.firstByteMicros = firstByteMicros;
        this.throughputBps = throughputBps;
        this.error = error;
    }

    /**
     * Failure timings are Long.MAX_VALUE and throughput is zero, so a failure never looks faster
     * than a measured probe.
     */
    public static ProbeResult failure(String error) {
        return new ProbeResult(false, Long.MAX_VALUE, Long.MAX_VALUE, 0, error);
    }
}
