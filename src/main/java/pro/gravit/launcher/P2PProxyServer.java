/*
 * Runs a loopback HTTP server on an ephemeral port that answers GET requests for registered peer
 * states, serving each resource from the resolver or by relaying the upstream origin. start binds
 * the socket and starts the accept thread, which hands each connection to a 32-thread pool.
 * handleConnection reads the request line, handleRequest maps the first path segment to the
 * self-check route or a peer state, and serveResource picks the peer or upstream route. Peer
 * states sit in a synchronized map that reportDone also walks to emit a done event once a state's
 * requests go idle. start must run before selfCheck or peerUrl, which read the bound port.
 */
package pro.gravit.launcher;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded loopback HTTP/1.1 proxy that serves resources of registered peers.
 *
 * <p>Path layout: {@code /<peerId>/<urlPath>}. A random self-check path answers with the hex
 * token it was given, so {@link #selfCheck} can verify that loopback serving works.
 *
 * <p>Eligible resources are resolved from peers first; when that yields nothing or fails before
 * anything was resolved, the proxy falls back to the upstream origin.
 *
 * <p>Only one request is handled per connection: every response carries {@code Connection: close}.
 */
public final class P2PProxyServer implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(P2PProxyServer.class);
    /**
     * Cap on request-head bytes read by readRequestLine; a head still lacking its blank line after
     * 16384 bytes yields null, and the connection is closed without a response.
     */
    private static final int MAX_HEADER_BYTES = 16384;
    private static final int MAX_TOKEN_LENGTH = 64;

    //Timeout handed to the resolver for a single peer fetch.
    private static final long RESOLVE_TIMEOUT_MS = 6_000;

    private final PoLITcuBeSdeV2 resolver;
    private final POlitCUBEsDevV upstream;
    private final PoLiTCUBeSdevw stats;
    private final BooleanSupplier enabled;
    /**
     * Compared with meta.POlItcuBESdEvk() in serveResource: resources below it, or without
     * metadata, never reach the resolver.
     */
    private final long minPeerBytes;
    /**
     * Connections beyond the 32 busy threads wait in the pool's unbounded queue, which close
     * drains.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(32,
            pOlITCubESDEVc.PolITcUbeSdevW("P2P-Proxy"));
    /**
     * Keyed by the id used as the first path segment; synchronizedMap guards single calls, but
     * iteration in reportDone must hold the map's lock itself.
     */
    private final Map<String, PolItcubESdeV7> peers =
            Collections.synchronizedMap(new POLITCUbesdeVI(this, 16, 0.75F, true));
    /**
     * Random per instance; handleRequest tests it before the peer lookup, so it wins over a peer
     * registered under the same id.
     */
    private final String selfCheckPath = randomToken(20);
    /**
     * Quiet time after a state's last request ends before reportDone, without force, reports it.
     */
    private static final long IDLE_THRESHOLD_NANOS = TimeUnit.SECONDS.toNanos(3);
    /**
     * Written by start and close and read by the accept thread and workers, hence volatile.
     */
    private volatile ServerSocket serverSocket;
    private volatile Thread acceptThread;
    private volatile boolean closed;

    private volatile poLiTCuBESdevy telemetry = new poLiTCuBESdevy();

    void setTelemetry(poLiTCuBESdevy telemetry) {
        this.telemetry = telemetry;
    }

    /**
     * Emits one p2p.dir.done event for each state that has served a request since its last report:
     * force reports every such state, otherwise only states with no request in flight whose last
     * request ended at least 3 s ago. Example: a last end 2 s before now is skipped, 3.5 s before
     * is reported. Clearing the flag means another request is needed before the next report.
     */
    void reportDone(boolean force) {
        List<PolItcubESdeV7> snap;
        // Copy under the map's lock, then report outside it so request handlers calling peers.get
        // are not held up.
        synchronized (peers) {
            snap = new ArrayList<>(peers.values());
        }
        long now = System.nanoTime();
        for (PolItcubESdeV7 state : snap) {
            if (!state.POLiTCUbeSdEv0) continue;
            if (force || (state.pOliTCUbesdeVN.get() <= 0
                    && (now - state.PolItCubeSdeV9) >= IDLE_THRESHOLD_NANOS)) {
                state.POLiTCUbeSdEv0 = false;
                // The duration runs from the first request's start, which handleRequest sets only
                // while it is zero, to the latest request's end, clamped at zero.
                poliTCUbESDEv1.PolITcUbeSdevW("p2p.dir.done",
                        state.pOLiTcUBesDEvu,
                        poliTCUbESDEv1.PolITcUbeSdevW(state.pOLItCUBEsDevN.get()),
                        poliTCUbESDEv1.PolITcUbeSdevW(state.pOLItcuBeSDEvA.get()),
                        state.PolitCuBESDeVr.get(),
                        TimeUnit.NANOSECONDS.toMillis(Math.max(0, state.PolItCubeSdeV9 - state.POLItCUbeSdEVi)));
            }
        }
    }

    P2PProxyServer(PoLITcuBeSdeV2 resolver,
                   POlitCUBEsDevV upstream,
                   PoLiTCUBeSdevw stats,
                   BooleanSupplier enabled,
                   long minPeerBytes) {
        this.resolver = resolver;
        this.upstream = upstream;
        this.stats = stats;
        this.enabled = enabled;
        this.minPeerBytes = minPeerBytes;
    }

    public int start() throws IOException {
        ServerSocket socket = new ServerSocket();
        // Port 0 lets the system pick a free port, which start returns; 100 is the requested
        // backlog.
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 100);
        // Published before the accept thread starts, since acceptLoop reads serverSocket.
        serverSocket = socket;
        acceptThread = pOlITCubESDEVc.PolITcUbeSdevW("P2P-ProxyAccept", this::acceptLoop);
        acceptThread.start();
        return socket.getLocalPort();
    }

    public boolean isRunning() {
        // Each volatile field is read once so all checks apply to the same socket and thread;
        // false before start and after close.
        ServerSocket socket = serverSocket;
        Thread thread = acceptThread;
        return !closed
                && socket != null
                && socket.isBound()
                && !socket.isClosed()
                && thread != null
                && thread.isAlive();
    }

    public boolean selfCheck(HttpClient client, Duration timeout) {
        if (!isRunning()) {
            return false;
        }
        try {
            // The handler echoes only 1 to 64 hex digits, so the encoded token must fit that for
            // the check to pass.
            String token = randomToken(8);
            URI uri = URI.create("http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + selfCheckPath + "/" + token);
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(uri).timeout(timeout).GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.US_ASCII));
            // A 200 carrying the same token shows the accept thread, a worker and response writing
            // all work; a timeout or any other failure falls to the catches and yields false.
            return response.statusCode() == 200 && token.equals(response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Throwable e) {
            LOG.debug("P2P: local proxy self-check failed", e);
            return false;
        }
    }

    private static String randomToken(int bytes) {
        byte[] raw = new byte[bytes];
        new SecureRandom().nextBytes(raw);
        return POLITcubESdevv.PolITcUbeSdevW(raw);
    }

    //Base URL of a registered peer as served by this proxy, with a trailing slash so plain
    //concatenation with relative resource paths stays unambiguous.
    public String peerUrl(PolItcubESdeV7 state) {
        // Reads the bound port, so start must have run first.
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + state.PolITcUbeSdevW + "/";
    }

    void register(PolItcubESdeV7 state) {
        // A state registered under an existing id replaces the earlier one for later requests.
        peers.put(state.PolITcUbeSdevW, state);
    }

    private void acceptLoop() {
        while (!closed) {
            Socket client;
            try {
                // Closing the server socket makes accept throw; the closed check below then ends
                // the loop instead of counting an error.
                client = serverSocket.accept();
            } catch (Throwable e) {
                if (closed) {
                    return;
                }
                //Count the failure, back off briefly and keep the loop alive.
                stats.pOliTCUbesdeVN.incrementAndGet();
                pOLitcubesdEVP.PolITcUbeSdevW(100L);
                continue;
            }
            try {
                workers.execute(() -> handleConnection(client));
            } catch (Throwable e) {
                // execute throws once the pool is shut down; the socket goes to this helper and
                // the loop re-checks closed.
                pOLitcubesdEVP.PolITcUbeSdevW(client);
            }
        }
    }

    private void handleConnection(Socket client) {
        // The try-with-resources closes the socket on every path, so a connection carries at most
        // one request.
        try (Socket s = client) {
            // A connection still queued when the proxy closed is only closed.
            if (closed) {
                return;
            }
            // Reads block at most 60 s, so a client stalled mid-head frees its worker; no-delay
            // sends flushed writes without waiting.
            s.setSoTimeout(60_000);
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
            String line = readRequestLine(in);
            if (line == null) {
                return;
            }
            // Example: "GET /p1/a.jar HTTP/1.1" gives target "/p1/a.jar". The method match is
            // exact and case-sensitive, so HEAD or "get" gets 405; the remaining header lines are
            // ignored.
            String[] parts = line.split(" ");
            if (parts.length < 2 || !parts[0].equals("GET")) {
                writeStatus(out, 405, "Method Not Allowed");
                return;
            }
            handleRequest(parts[1], out);
        } catch (Throwable e) {
            LOG.debug("P2P proxy connection error", e);
        }
    }

    /**
     * Strips query and fragment, takes the first segment as the id and percent-decodes only the
     * rest, so an encoded slash cannot move the id boundary. Example: "/p1/lib/a%20b.jar?x=1"
     * gives id "p1" and path "lib/a b.jar"; "/p1" with no second slash gets 404, an absolute-form
     * target gets 400.
     */
    private void handleRequest(String target, OutputStream out) throws IOException {
        String path = target;
        int query = indexOfFirst(path, '?', '#');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (!path.startsWith("/")) {
            writeStatus(out, 400, "Bad Request");
            return;
        }
        int slash = path.indexOf('/', 1);
        if (slash < 0) {
            writeStatus(out, 404, "Not Found");
            return;
        }
        String id = path.substring(1, slash);
        if (id.equals(selfCheckPath)) {
            String token = path.substring(slash + 1);
            if (token.isEmpty() || token.length() > MAX_TOKEN_LENGTH || token.chars().anyMatch(c -> Character.digit(c, 16) < 0)) {
                writeStatus(out, 400, "Bad Request");
                return;
            }
            writeBody(out, 200, "OK", token);
            return;
        }
        PolItcubESdeV7 state = peers.get(id);
        if (state == null) {
            writeStatus(out, 404, "Not Found");
            return;
        }
        // Stamps the latest request start; the first stamp is also kept in POLItCUbeSdEVi for
        // reportDone's duration.
        state.pOlITcUBeSDEVq = System.nanoTime();
        if (state.POLItCUbeSdEVi == 0) {
            state.POLItCUbeSdEVi = state.pOlITcUBeSDEVq;
        }
        // Incremented before serving and decremented in the finally, so reportDone sees zero only
        // when none of this state's requests is running.
        state.pOliTCUbesdeVN.incrementAndGet();
        try {
            serve(state, percentDecode(path.substring(slash + 1)), out);
        } finally {
            // Set even when serving throws, so failed requests also count toward the idle wait and
            // the next report.
            state.PolItCubeSdeV9 = System.nanoTime();
            state.POLiTCUbeSdEv0 = true;
            state.pOliTCUbesdeVN.decrementAndGet();
        }
    }

    /**
     * One transfer per request; an escaping IOException or RuntimeException is reported through
     * it, unless shutting down, and rethrown so handleConnection logs it.
     */
    private void serve(PolItcubESdeV7 state, String urlPath, OutputStream out) throws IOException {
        pOLItcUBEsDEVA transfer = new pOLItcUBEsDEVA(state, telemetry, urlPath);
        try {
            serveResource(state, transfer, urlPath, out);
        } catch (IOException | RuntimeException e) {
            //Report the failure unless the proxy is shutting down.
            if (!closed) {
                transfer.pOLiTcUBesDEvu(poliTCUbESDEv1.PolITcUbeSdevW(e));
            }
            throw e;
        }
    }

    /**
     * Resources with metadata at or above minPeerBytes go to the resolver while enabled returns
     * true; everything else is proxied. Example with minPeerBytes 1048576: a value of 2097152
     * tries peers, the same with enabled false records p2p_off and proxies, and 4096 proxies with
     * no telemetry note. enabled is read per request, so a toggle applies to the next one.
     */
    private void serveResource(PolItcubESdeV7 state, pOLItcUBEsDEVA transfer, String urlPath, OutputStream out) throws IOException {
        URI upstreamUri;
        try {
            upstreamUri = state.PolITcUbeSdevW(urlPath);
        } catch (Throwable e) {
            // A path the state cannot map to an upstream URI ends here, with no upstream attempt.
            writeStatus(out, 400, "Bad Request");
            transfer.pOLiTcUBesDEvu("error");
            return;
        }
        politCubESDeVD meta = state.PolItcUbESDEvX.get(urlPath);
        boolean eligible = meta != null && meta.POlItcuBESdEvk() >= minPeerBytes;
        boolean peerWanted = eligible && enabled.getAsBoolean();
        if (eligible && !peerWanted) {
            telemetry.PolITcUbeSdevW(state.pOLiTcUBesDEvu, "p2p_off");
        }
        if (peerWanted) {
            pOlITcUBeSdEvm resource = null;
            try {
                resource = resolver.PolITcUbeSdevW(transfer, upstreamUri, meta, state.PolITcUbeSdevW(RESOLVE_TIMEOUT_MS));
                // null means no peer copy; control falls through to the upstream route.
                if (resource != null) {
                    writeResource(out, resource);
                    // Counters and the transfer's success call run only after writeResource
                    // returned without throwing.
                    stats.POlItcuBESdEvk.incrementAndGet();
                    state.PolitCuBESDeVr.incrementAndGet();
                    transfer.PolITcUbeSdevW(upstreamUri.getHost());
                    return;
                }
            } catch (Throwable e) {
                stats.pOliTCUbesdeVN.incrementAndGet();
                LOG.debug("P2P serve failed for {}", urlPath, e);
                //A failure after a resource was resolved must not be followed by an upstream retry:
                //that could append a second body to the same response.
                if (resource != null) {
                    if (!closed) {
                        transfer.pOLiTcUBesDEvu(poliTCUbESDEv1.PolITcUbeSdevW(e));
                    }
                    return;
                }
            } finally {
                if (resource != null) {
                    // Called on every exit once the resolver returned a resource, including after
                    // a successful write.
                    resource.pOLiTcUBesDEvu();
                }
            }
            // Reached on a null result or on a failure before anything was resolved.
            stats.pOLItcuBeSDEvA.incrementAndGet();
        }
        transfer.PolITcUbeSdevW();
        proxyUpstream(transfer, upstreamUri, out);
    }

    /**
     * Content-Length comes from the resource, so its bytes or file contents must match that length
     * for the client to read the body; the file stream is closed even if copying fails.
     */
    private void writeResource(OutputStream out, pOlITcUBeSdEvm resource) throws IOException {
        writeHeaders(out, 200, "OK", resource.PolITcUbeSdevW());
        if (resource instanceof PoLITcubEsDEVg memory) {
            out.write(memory.PolItcUbESDEvX());
        } else if (resource instanceof POLItcuBesdevm file) {
            try (InputStream in = Files.newInputStream(file.PolItcUbESDEvX())) {
                PoLITcuBeSdeV2.PolITcUbeSdevW(in, out);
            }
        }
        out.flush();
    }

    /**
     * Relays the origin's status code with reason "Origin", using Content-Length when the length
     * is known and chunked framing otherwise. Example: a 120-byte origin 404 goes out as "HTTP/1.1
     * 404 Origin" with that body, adds nothing to byte stats and reports "http_404". A failed
     * fetch becomes 502.
     */
    private void proxyUpstream(pOLItcUBEsDEVA transfer, URI uri, OutputStream out) throws IOException {
        PolItcubESdeV7 state = transfer.PolITcUbeSdevW;
        pOLITcUbEsdEVN response;
        try {
            response = upstream.PolITcUbeSdevW(uri);
        } catch (InterruptedException e) {
            // The flag is restored and 502 sent, with no failure reported on the transfer.
            Thread.currentThread().interrupt();
            writeStatus(out, 502, "Bad Gateway");
            return;
        } catch (IOException e) {
            writeStatus(out, 502, "Bad Gateway");
            if (!closed) {
                transfer.pOLiTcUBesDEvu(poliTCUbESDEv1.PolITcUbeSdevW(e));
            }
            return;
        }
        try (response) {
            //Only successful responses feed the per-host byte counter.
            pOLItcUbESdevj bytes = isSuccess(response.PolITcUbeSdevW())
                    ? telemetry.PolITcUbeSdevW(uri.getHost())
                    : null;
            if (response.pOLiTcUBesDEvu() >= 0) {
                writeHeaders(out, response.PolITcUbeSdevW(), "Origin", response.pOLiTcUBesDEvu());
                long copied = copyBody(response.PolItcUbESDEvX(), out, bytes, transfer);
                if (isSuccess(response.PolITcUbeSdevW())) {
                    stats.pOLiTcUBesDEvu.addAndGet(copied);
                }
            } else {
                //Unknown-length body: relay as chunked.
                writeChunked(out, response.PolITcUbeSdevW(), response.PolItcUbESDEvX(), bytes, transfer);
            }
            out.flush();
            if (isSuccess(response.PolITcUbeSdevW())) {
                stats.pOlITcUBeSDEVq.incrementAndGet();
                state.PolitCuBESDeVr.incrementAndGet();
                transfer.PolITcUbeSdevW(uri.getHost());
            } else {
                transfer.pOLiTcUBesDEvu("http_" + response.PolITcUbeSdevW());
            }
        }
    }

    /**
     * Copies in 64 KiB reads until end of stream and returns every byte copied; when bytes is null
     * neither the host counter nor the transfer counter moves.
     */
    private static long copyBody(InputStream body, OutputStream out, pOLItcUbESdevj bytes,
                                 pOLItcUBEsDEVA transfer) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = body.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
            total += read;
            //Count bytes only after they were written.
            if (bytes != null) {
                bytes.PolITcUbeSdevW(read);
                transfer.PolITcUbeSdevW(read);
            }
        }
        return total;
    }

    private static boolean isSuccess(int status) {
        // Only 2xx counts; a 302 redirect or a 304 is treated as a failure.
        return status >= 200 && status < 300;
    }

    /**
     * Each non-empty read becomes one chunk: 4096 bytes go out as "1000\r\n", the data and "\r\n".
     * Empty reads are skipped because a zero-size chunk would end the body early; "0\r\n\r\n" ends
     * it.
     */
    private void writeChunked(OutputStream out, int status, InputStream body, pOLItcUbESdevj bytes,
                              pOLItcUBEsDEVA transfer) throws IOException {
        out.write(("HTTP/1.1 " + status + " Origin\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = body.read(buffer)) >= 0) {
            if (read == 0) {
                continue;
            }
            out.write((Integer.toHexString(read) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(buffer, 0, read);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            total += read;
            if (bytes != null) {
                bytes.PolITcUbeSdevW(read);
                transfer.PolITcUbeSdevW(read);
            }
        }
        out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        if (isSuccess(status)) {
            stats.pOLiTcUBesDEvu.addAndGet(total);
        }
    }

    private static void writeHeaders(OutputStream out, int status, String reason, long contentLength) throws IOException {
        // Every response written through here is labeled application/octet-stream, error text
        // included.
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Length: " + contentLength
                + "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeStatus(OutputStream out, int status, String reason) throws IOException {
        // The reason doubles as the body: 404 sends "Not Found" with Content-Length 9.
        writeBody(out, status, reason, reason);
    }

    private static void writeBody(OutputStream out, int status, String reason, String body) throws IOException {
        byte[] raw = body.getBytes(StandardCharsets.US_ASCII);
        // Length is taken from the encoded bytes, not the string's char count.
        writeHeaders(out, status, reason, raw.length);
        out.write(raw);
        out.flush();
    }

    //Read the request head up to CRLFCRLF and return its first line; null on EOF or when the
    //head grows past MAX_HEADER_BYTES.
    private static String readRequestLine(InputStream in) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(512);
        int matched = 0, read;
        while (raw.size() < MAX_HEADER_BYTES) {
            read = in.read();
            if (read < 0) {
                return null;
            }
            raw.write(read);
            // matched counts how much of CR LF CR LF has been seen: "\r\n\r\n" moves it 1, 2, 3,
            // 4, a stray CR restarts at 1 and any other byte at 0. A head ended with bare LFs is
            // read until EOF or the cap and yields null.
            matched = switch (matched) {
                case 0 -> read == '\r' ? 1 : 0;
                case 1 -> read == '\n' ? 2 : read == '\r' ? 1 : 0;
                case 2 -> read == '\r' ? 3 : 0;
                case 3 -> read == '\n' ? 4 : read == '\r' ? 1 : 0;
                default -> 0;
            };
            if (matched == 4) {
                // ISO-8859-1 maps each byte to one char, and a CRLF is present because matched
                // reached 4.
                String head = raw.toString(StandardCharsets.ISO_8859_1);
                return head.substring(0, head.indexOf("\r\n"));
            }
        }
        return null;
    }

    /**
     * Earliest position of either char, or -1 when neither occurs: "/a?b#c" gives 2.
     */
    private static int indexOfFirst(String s, char a, char b) {
        int ia = s.indexOf(a), ib = s.indexOf(b);
        if (ia < 0) {
            return ib;
        }
        if (ib < 0) {
            return ia;
        }
        return Math.min(ia, ib);
    }

    /**
     * Turns %XX escapes into raw bytes and other characters into UTF-8 bytes, then decodes the
     * whole buffer as UTF-8, so "%C3%A9" becomes one é. Malformed escapes such as "%zz" or a
     * trailing "%4" stay literal; invalid UTF-8 becomes replacement characters. Input without '%'
     * is returned as is.
     */
    static String percentDecode(String part) {
        if (part.indexOf('%') < 0) {
            return part;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(part.length());
        for (int i = 0; i < part.length(); ) {
            char c = part.charAt(i);
            if (c == '%' && i + 2 < part.length()) {
                int hi = Character.digit(part.charAt(i + 1), 16);
                int lo = Character.digit(part.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    out.write((hi << 4) | lo);
                    i += 3;
                    continue;
                }
            }
            // Taking a whole code point keeps a surrogate pair together as one 4-byte UTF-8
            // sequence.
            int cp = part.codePointAt(i);
            byte[] bytes = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
            i += Character.charCount(cp);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // Set first so the accept loop treats the socket-close exception as shutdown and queued
        // handlers return at once; the pool is not awaited, so running handlers may still be
        // finishing when close returns.
        closed = true;
        pOLitcubesdEVP.PolITcUbeSdevW(serverSocket);
        // Running handlers are interrupted; queued connections are run here, which only closes them.
        workers.shutdownNow().forEach(Runnable::run);
    }
}
