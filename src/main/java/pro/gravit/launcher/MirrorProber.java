package pro.gravit.launcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Probes mirror URLs with range GET requests and fetches small files from them. */
public final class MirrorProber {
    private final HttpClient client;
    private final Duration timeout;

    public MirrorProber(HttpClient client, Duration timeout) {
        this.client = client;
        this.timeout = timeout;
    }

    /** Probes all mirrors concurrently, returning results in the order of the given URLs. */
    public List<ProbeResult> probeAll(List<String> urls, long pieceLength) {
        List<CompletableFuture<ProbeResult>> futures = new ArrayList<>();
        for (String url : urls) futures.add(probe(url, pieceLength));
        List<ProbeResult> results = new ArrayList<>();
        // Joins in submission order, so results line up with urls. All probes run at once, and
        // each completes within one timeout, so the total wait is about one timeout, not one per
        // mirror.
        for (CompletableFuture<ProbeResult> future : futures) results.add(future.join());
        return results;
    }

    /**
     * Fetches the whole body of url, expecting exactly size bytes. Returns null on a
     * non-200 status, a body of any other length, any failure, or once three times
     * the timeout has passed.
     */
    public byte[] fetchBytes(String url, long size) {
        // The cap keeps (int) size + 1 below int overflow before it is used as a read length.
        if (size < 0 || size > Integer.MAX_VALUE - 16) return null;
        final CompletableFuture<byte[]> future = new CompletableFuture<>();
        Thread worker = new Thread(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout).GET().build();
                HttpResponse<java.io.InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (java.io.InputStream body = response.body()) {
                    if (response.statusCode() != 200) {
                        future.complete(null);
                        return;
                    }
                    // Reading one byte past size catches a longer body without reading all of it.
                    // For example, size 100 reads at most 101 bytes, and 101 means reject.
                    byte[] bytes = body.readNBytes((int) size + 1);
                    future.complete(bytes.length == size ? bytes : null);
                }
            } catch (Throwable e) {
                future.complete(null);
            }
        }, "Mirrors-Fetch");
        worker.setDaemon(true);
        worker.start();
        // Here the caller waits up to three timeouts (a 10 s timeout gives 30 s). The interrupt
        // then releases a worker that is still blocked.
        return future
                .completeOnTimeout(null, timeout.toMillis() * 3L, TimeUnit.MILLISECONDS)
                .whenComplete((body, throwable) -> worker.interrupt())
                .join();
    }

    /** Latency probe: first-byte and full-body time. Never throws; failures complete the future with an error result. */
    public CompletableFuture<ProbeResult> probe(String url, long length) {
        final CompletableFuture<ProbeResult> future = new CompletableFuture<>();
        Thread worker = new Thread(() -> {
            long start = System.nanoTime();
            try {
                // Only the first length bytes are requested, not the whole file.
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout)
                        .header("Range", "bytes=0-" + (length - 1)).GET().build();
                HttpResponse<java.io.InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (java.io.InputStream body = response.body()) {
                    long ttfb = System.nanoTime() - start;
                    // A server with range support answers 206; one without answers 200
                    // with the whole file, which is still usable.
                    if (response.statusCode() != 206 && response.statusCode() != 200) {
                        future.complete(ProbeResult.failure("http_" + response.statusCode()));
                        return;
                    }
                    byte[] buf = new byte[16384];
                    long read = 0;
                    // Each read is capped to the bytes still needed, so a 200 reply with the whole
                    // file stops at length. The isDone check stops a worker whose future already
                    // timed out.
                    for (int n; read < length && !future.isDone() && (n = body.read(buf, 0, (int) Math.min(buf.length, length - read))) >= 0; )
                        read += n;
                    if (read < length) {
                        future.complete(ProbeResult.failure("short_body"));
                        return;
                    }
                    long bodyNanos = Math.max(1, System.nanoTime() - start);
                    future.complete(new ProbeResult(true, bodyNanos / 1000, ttfb / 1000, (long) (read * 1e9 / bodyNanos), null));
                }
            } catch (Throwable e) {
                future.complete(ProbeResult.failure(classify(e)));
            }
        }, "Mirrors-Probe");
        worker.setDaemon(true);
        worker.start();
        // completeOnTimeout bounds the caller's wait; the interrupt releases the worker thread.
        return future
                .completeOnTimeout(ProbeResult.failure("timeout"), timeout.toMillis(), TimeUnit.MILLISECONDS)
                .whenComplete((result, throwable) -> worker.interrupt());
    }

    /** Maps an exception to a short machine-readable reason. */
    static String classify(Throwable e) {
        // Walks the cause chain and stops on a self-referencing cause. The first recognised type
        // wins.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            // Interrupts count as timeouts because the timeout path interrupts the worker.
            if (t instanceof java.net.http.HttpTimeoutException || t instanceof java.net.SocketTimeoutException
                    || t instanceof InterruptedException || t instanceof java.io.InterruptedIOException)
                return "timeout";
            if (t instanceof java.net.UnknownHostException || t instanceof java.nio.channels.UnresolvedAddressException)
                return "dns";
            if (t instanceof java.net.ConnectException) return "connect";
            if (t instanceof javax.net.ssl.SSLException) return "tls";
        }
        // Fallback for any failure not matched above.
        return "io";
    }
}
