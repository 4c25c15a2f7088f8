/*
 * Runs one UDP socket that serves three jobs: STUN discovery of the external address and NAT type,
 * hole punching toward peer addresses, and many sessions per peer. bind opens the socket, starts a
 * receive thread that routes each datagram by type, and starts a 10 ms timer that runs STUN
 * rounds, paces punch requests, sends keepalives, expires idle peers and calls onTick on every
 * session. Peers are kept by remote address in a concurrent map. NAT voting state is guarded by
 * natLock, and connect callers wait on the Peer monitor until markOpen notifies them. connect
 * needs bind to have been called first, and close fails sessions, wakes waiters, stops the timer
 * and closes the socket.
 */
package pro.gravit.launcher;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class P2PUdpManager implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(P2PUdpManager.class);

    /**
     * Every timeout below is a nanoTime deadline checked on this tick, so each one fires up to
     * about 10 ms late.
     */
    private static final long TICK_PERIOD_MS = 10L;
    // STUN: повтор с 3 c и удвоением до 60 c, пока NAT не найден; далее проба раз в 25 c
    private static final long STUN_KEEPALIVE_NANOS = TimeUnit.SECONDS.toNanos(25L);
    /**
     * Starting STUN retry delay, also restored after any successful reply; each round without NAT
     * info doubles it (3, 6, 12, 24, 48, then 60 s at the cap).
     */
    private static final long STUN_PROBE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(3L);
    private static final long STUN_RETRY_MAX_NANOS = TimeUnit.SECONDS.toNanos(60L);
    /**
     * How long a STUN reply counts as fresh, and a STUN result as current NAT info.
     */
    private static final long STUN_FRESH_NANOS = TimeUnit.SECONDS.toNanos(80L);
    /**
     * Pending probes older than this are discarded, and for this long after a full round, servers
     * that newly appear in the pool are still probed into that round.
     */
    private static final long ROUND_GRACE_NANOS = TimeUnit.SECONDS.toNanos(5L);
    // повторное разрешение DNS STUN-серверов
    private static final long STUN_REFRESH_NANOS = TimeUnit.MINUTES.toNanos(30L);

    /**
     * Caps both the accepted configuration entries and the number of servers probed in one full
     * round.
     */
    private static final int MAX_STUN_SERVERS = 32;

    // punching
    private static final long PUNCH_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(30L);
    /**
     * Punch requests go out every 150 ms during the first 3 s of the 30 s window and every 500 ms
     * after that, which is roughly 20 plus 54 requests per attempt.
     */
    private static final long PUNCH_FAST_NANOS = TimeUnit.MILLISECONDS.toNanos(150L);
    private static final long PUNCH_SLOW_NANOS = TimeUnit.MILLISECONDS.toNanos(500L);
    /**
     * An open peer is pinged after 15 s with nothing sent and dropped after 60 s with nothing
     * received.
     */
    private static final long KEEPALIVE_NANOS = TimeUnit.SECONDS.toNanos(15L);
    private static final long IDLE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(60L);

    private static final int MAX_PEERS = 512;
    private static final int MAX_SESSIONS_PER_PEER = 16;

    /**
     * Cloned at construction; written into 24-byte punch payloads together with an 8-byte nonce,
     * and compared against the 16 bytes handleHolePunch reads, so it is expected to be 16 bytes
     * long.
     */
    private final byte[] selfId;
    private final SecureRandom random = new SecureRandom();
    private final Map<InetSocketAddress, Peer> peers = new ConcurrentHashMap<>();
    /**
     * One thread runs ticks, delayed sends and NAT notifications, so a slow natReadyCallback also
     * delays ticking.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(Threads.factory("P2P-UDP-Timer"));

    private volatile DatagramSocket socket;
    private volatile boolean closed;
    private volatile Consumer<Session> incomingHandler;

    private volatile List<String> stunServers = List.of();
    private volatile List<InetSocketAddress> resolvedStunServers = List.of();
    /**
     * Set while a DNS batch is in flight, so that ticks do not start overlapping batches.
     */
    private volatile boolean dnsResolving;
    private volatile long nextDnsResolveNanos;
    private volatile long nextStunProbeNanos;
    private volatile long stunRetryNanos = STUN_PROBE_TIMEOUT_NANOS;

    /**
     * Probes are keyed by TransactionKeys.key of their transaction id; the next three maps hold
     * per-STUN-server reply time, the reported mapped address and the servers probed in the
     * current round.
     */
    private final Map<String, PendingProbe> pendingProbes = new ConcurrentHashMap<>();
    private final Map<InetSocketAddress, Long> lastReplyNanos = new ConcurrentHashMap<>();
    private final Map<InetSocketAddress, InetSocketAddress> mappedAddresses = new ConcurrentHashMap<>();
    private final Set<InetSocketAddress> probedAddresses = ConcurrentHashMap.newKeySet();
    private volatile long lastStunRoundNanos;
    private volatile boolean fullProbeRound;

    private final Object natLock = new Object();
    /**
     * Only replies whose probe carries the current round id may vote; roundVotes maps each STUN
     * server to the address it reported.
     */
    private long stunRoundId;
    private final Map<InetSocketAddress, InetSocketAddress> roundVotes = new LinkedHashMap<>();
    private volatile long natLastSuccessNanos;

    private volatile InetSocketAddress externalAddress;
    private volatile boolean externalSymmetric;
    private volatile Runnable natReadyCallback = () -> {};
    /**
     * Coalesces notifications: all replies that arrive while one 300 ms notification is pending
     * produce a single callback.
     */
    private volatile boolean natNotifyScheduled;
    private volatile int timeoutRounds;
    private volatile boolean timeoutReported;
    private volatile boolean stunFailReported;
    /**
     * Percentages from 0 to 100 that sendRaw uses to randomly drop or delay outgoing datagrams; 0
     * turns each one off.
     */
    volatile int dropChancePercent;
    volatile int delayChancePercent;

    public P2PUdpManager(byte[] selfId) {
        this.selfId = selfId.clone();
    }

    public int bind(int preferredPort) throws SocketException {
        return bind(null, preferredPort);
    }

    /**
     * A negative preferredPort becomes 0, and a failing bind falls back to an ephemeral port. Each
     * call starts another receive thread and another tick schedule.
     */
    public synchronized int bind(InetAddress bindAddress, int preferredPort) throws SocketException {
        DatagramSocket sock;
        try {
            sock = new DatagramSocket(new InetSocketAddress(bindAddress, Math.max(0, preferredPort)));
        } catch (SocketException busy) {
            LOG.debug("UDP port {} busy, using ephemeral", preferredPort);
            sock = new DatagramSocket(new InetSocketAddress(bindAddress, 0));
        }
        try {
            // Buffer sizing is best effort; a refused size leaves the operating system default in
            // place.
            sock.setReceiveBufferSize(1 << 20);
            sock.setSendBufferSize(1 << 20);
        } catch (SocketException ignored) {
        }
        this.socket = sock;
        // The socket field is assigned before the receive thread starts, because receiveLoop reads
        // this.socket.
        Threads.create("P2P-UDP-Receive", this::receiveLoop).start();
        scheduler.scheduleWithFixedDelay(this::tick, TICK_PERIOD_MS, TICK_PERIOD_MS, TimeUnit.MILLISECONDS);
        return sock.getLocalPort();
    }

    public int getLocalPort() {
        DatagramSocket sock = this.socket;
        return sock == null ? -1 : sock.getLocalPort();
    }

    public void setIncomingHandler(Consumer<Session> handler) {
        this.incomingHandler = handler;
    }

    void setNatReadyCallback(Runnable callback) {
        this.natReadyCallback = callback;
    }

    /**
     * Trims entries, skips null or blank ones and keeps the first 32. Resetting
     * nextDnsResolveNanos makes the next tick re-resolve, while the previously resolved pool stays
     * in use until new results arrive.
     */
    public void setStunServers(List<String> servers) {
        List<String> list = new ArrayList<>();
        if (servers != null) {
            for (String s : servers) {
                if (s == null || s.isBlank() || list.size() >= MAX_STUN_SERVERS) continue;
                list.add(s.trim());
            }
        }
        this.stunServers = List.copyOf(list);
        this.nextDnsResolveNanos = System.nanoTime();
    }

    /**
     * Returns null when no address is known or when the last successful reply is more than 80 s
     * old, so callers only see current NAT info.
     */
    public NatInfo getNatInfo() {
        InetSocketAddress addr = externalAddress;
        long ok = natLastSuccessNanos;
        if (addr == null || ok == 0L || System.nanoTime() - ok > STUN_FRESH_NANOS) {
            return null;
        }
        return new NatInfo(addr, externalSymmetric);
    }

    public boolean isOpen(InetSocketAddress address) {
        Peer peer = peers.get(address);
        return peer != null && peer.open;
    }

    /**
     * Starts or extends punching without waiting; if the peer table is full (null peer), nothing
     * happens.
     */
    public void startPunch(InetSocketAddress address) {
        Peer peer = getOrCreatePeer(address, true);
        if (peer != null) beginPunch(peer);
    }

    /**
     * The same deadline bounds both the wait for the punched path and session.start. Spurious
     * wakeups are handled by rechecking peer.open in the loop, and close wakes waiters so that
     * they fail fast.
     */
    public Session connect(InetSocketAddress address, long timeoutMs) throws IOException {
        if (closed || socket == null) {
            throw new SocketException("UDP closed");
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        Peer peer = getOrCreatePeer(address, true);
        if (peer == null) {
            throw new SocketException("Too many UDP sessions");
        }
        if (!peer.open) {
            beginPunch(peer);
            synchronized (peer) {
                while (!peer.open) {
                    long rem = deadline - System.nanoTime();
                    if (rem <= 0L || closed) {
                        throw new SocketTimeoutException("UDP hole punching to " + address + " failed");
                    }
                    try {
                        // Waits at least 1 ms, because wait(0) would block with no timeout; for
                        // example, 400 µs remaining truncates to 0 ms and is raised to 1.
                        peer.wait(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(rem)));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
            }
        }
        int sessionId;
        do {
            // Session ids are random, nonzero and unique within the peer; handleSessionOpen
            // rejects id 0.
            sessionId = random.nextInt();
        } while (sessionId == 0 || peer.sessions.containsKey(sessionId));
        Session session = new Session(this, peer, sessionId, true);
        peer.sessions.put(sessionId, session);
        try {
            session.start(deadline);
            return session;
        } catch (IOException e) {
            // A session that failed to start is removed before it is failed, so later packets for
            // its id are treated as unknown.
            peer.sessions.remove(sessionId, session);
            session.fail(e);
            throw e;
        }
    }

    public int countOpenPeers() {
        int n = 0;
        for (Peer peer : peers.values()) if (peer.open) n++;
        return n;
    }

    /**
     * Records the send time that tickPeers uses to decide when a keepalive ping is due.
     */
    void sendToPeer(Peer peer, byte[] packet) {
        peer.lastSentNanos = System.nanoTime();
        sendRaw(peer.address, packet);
    }

    private void sendRaw(InetSocketAddress dest, byte[] data) {
        DatagramSocket sock = this.socket;
        if (sock == null || closed) return;
        int drop = dropChancePercent;
        // With drop at 20, nextInt(100) falls in 0..19 about one time in five, and the datagram is
        // silently discarded.
        if (drop > 0 && ThreadLocalRandom.current().nextInt(100) < drop) {
            return;
        }
        int delay = delayChancePercent;
        if (delay > 0 && ThreadLocalRandom.current().nextInt(100) < delay) {
            try {
                // The delay is 5 to 29 ms, because the upper bound of nextInt is exclusive; if
                // scheduling is rejected, the packet falls through and is sent immediately.
                scheduler.schedule(() -> sendPacket(sock, dest, data),
                        ThreadLocalRandom.current().nextInt(5, 30), TimeUnit.MILLISECONDS);
                return;
            } catch (Throwable ignored) {
            }
        }
        sendPacket(sock, dest, data);
    }

    /**
     * Send errors are swallowed, so a lost datagram looks the same as a dropped one and is left to
     * retries above this layer.
     */
    private static void sendPacket(DatagramSocket sock, InetSocketAddress dest, byte[] data) {
        try {
            sock.send(new DatagramPacket(data, data.length, dest));
        } catch (Throwable ignored) {
        }
    }

    private void receiveLoop() {
        // A single buffer is reused for every datagram and longer datagrams are truncated. Reuse
        // works because handlePacket finishes before the next receive and copies the data payload
        // out.
        byte[] buffer = new byte[1464];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!closed) {
            try {
                // receive shrinks the packet length to the size of the last datagram, so it is
                // restored before each call.
                packet.setLength(buffer.length);
                socket.receive(packet);
                handlePacket((InetSocketAddress) packet.getSocketAddress(),
                        ByteBuffer.wrap(buffer, 0, packet.getLength()));
            } catch (Throwable e) {
                // close() closes the socket, which makes receive throw; the closed flag turns that
                // into a quiet exit.
                if (closed) return;
                LOG.debug("UDP packet error", e);
            }
        }
    }

    private void handlePacket(InetSocketAddress from, ByteBuffer bb) {
        // STUN replies are recognised before the packet type is parsed. Truncated packets throw
        // BufferUnderflowException while being read, and that exception is ignored below.
        if (StunCodec.isStun(bb)) {
            handleStunResponse(from, bb);
            return;
        }
        int type = packets.parseType(bb);
        if (type < 0) return;
        try {
            // 10/11 punch req/ack, 12/13 ping/pong, 20 session open, 21..24 session ack/data/status/close
            switch (type) {
                case 10, 11 -> handleHolePunch(from, (byte) type, bb);
                // A ping from a known peer is answered by a pong that echoes its 8-byte value; a
                // pong only refreshes the receive time. Pings from unknown addresses are ignored.
                case 12 -> {
                    Peer peer = peers.get(from);
                    if (peer != null) {
                        peer.lastRecvNanos = System.nanoTime();
                        ByteBuffer pong = packets.allocate((byte) 13, Long.BYTES);
                        pong.putLong(bb.getLong());
                        sendToPeer(peer, pong.array());
                    }
                }
                case 13 -> {
                    Peer peer = peers.get(from);
                    if (peer != null) peer.lastRecvNanos = System.nanoTime();
                }
                case 20 -> handleSessionOpen(from, bb.getInt());
                case 21, 22, 23, 24 ->
                        handleSessionMessage(from, (byte) type, bb);
                default -> { }
            }
        } catch (BufferUnderflowException ignored) {
        }
    }

    /**
     * Accepts a reply only if its transaction id matches a pending probe and it comes from that
     * probe's server. The probe is removed only after the mapped address parses, so a malformed
     * reply does not consume it.
     */
    private void handleStunResponse(InetSocketAddress from, ByteBuffer bb) {
        byte[] transactionId = StunCodec.readTransactionId(bb);
        PendingProbe probe = pendingProbes.get(TransactionKeys.key(transactionId));
        if (probe == null || !probe.getAddress().equals(from)) return;
        InetSocketAddress mapped = StunCodec.parseMappedAddress(bb, transactionId);
        if (mapped == null) return;
        pendingProbes.remove(TransactionKeys.key(transactionId), probe);
        long now = System.nanoTime();
        lastReplyNanos.put(probe.getAddress(), now);
        mappedAddresses.put(probe.getAddress(), mapped);
        boolean notify;
        synchronized (natLock) {
            // Computed before natLastSuccessNanos is updated, so it tells whether NAT info was
            // already fresh before this reply.
            boolean wasNat = externalAddress != null && now - natLastSuccessNanos < STUN_FRESH_NANOS;
            boolean oldSymmetric = externalSymmetric;
            InetSocketAddress oldAddress = externalAddress;
            if (probe.getRoundId() == stunRoundId) {
                roundVotes.put(probe.getAddress(), mapped);
            }
            // With two or more votes in this round, the most frequent address wins, and the first
            // seen wins a tie because the comparison is strict. The NAT counts as symmetric when
            // the winner has one vote: votes A,A,B give A, cone; votes A,B give A, symmetric.
            if (probe.getRoundId() == stunRoundId && roundVotes.size() >= 2) {
                Map<InetSocketAddress, Integer> counts = new LinkedHashMap<>();
                for (InetSocketAddress addr : roundVotes.values()) {
                    counts.merge(addr, 1, Integer::sum);
                }
                Map.Entry<InetSocketAddress, Integer> best = null;
                for (Map.Entry<InetSocketAddress, Integer> e : counts.entrySet()) {
                    if (best == null || e.getValue() > best.getValue()) best = e;
                }
                externalAddress = best.getKey();
                externalSymmetric = best.getValue() == 1;
            } else if (oldAddress == null || !wasNat) {
                externalAddress = mapped;
            }
            natLastSuccessNanos = now;
            // Any success resets the retry backoff and the timeout diagnostics.
            stunRetryNanos = STUN_PROBE_TIMEOUT_NANOS;
            timeoutRounds = 0;
            timeoutReported = false;
            notify = !wasNat || oldSymmetric != externalSymmetric
                    || !externalAddress.equals(oldAddress);
        }
        // The callback runs 300 ms later, so replies from the same round can still vote before
        // getNatInfo is read.
        if (notify && !natNotifyScheduled) {
            natNotifyScheduled = true;
            try {
                scheduler.schedule(() -> {
                    natNotifyScheduled = false;
                    NatInfo info = getNatInfo();
                    if (info != null) {
                        LOG.info("P2P: external UDP address {} ({} NAT)",
                                info.getAddress(), info.isSymmetric() ? "symmetric" : "cone");
                        if (Telemetry.isEnabled()) {
                            Telemetry.event("p2p.nat.stun.ok",
                                    Telemetry.anonymize(info.getAddress()), info.isSymmetric() ? "symmetric" : "cone");
                        }
                    }
                    try {
                        natReadyCallback.run();
                    } catch (Throwable ignored) {
                    }
                }, 300, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {
                // If scheduling was rejected, the flag is cleared so that a later change can still
                // notify.
                natNotifyScheduled = false;
            }
        }
    }

    /**
     * The payload is a 16-byte sender id followed by an 8-byte nonce. Packets carrying our own id
     * are ignored. Any request or ack from another id creates the peer if needed and opens it,
     * even when no punch was started locally.
     */
    private void handleHolePunch(InetSocketAddress from, byte type, ByteBuffer bb) {
        byte[] fromId = new byte[16];
        bb.get(fromId);
        long nonce = bb.getLong();
        if (Arrays.equals(fromId, selfId)) return;
        Peer peer = getOrCreatePeer(from, true);
        if (peer == null) return;
        peer.lastRecvNanos = System.nanoTime();
        if (type == 10) {
            // на полученный REQ отвечаем ACK с тем же nonce
            ByteBuffer ack = packets.allocate((byte) 11, 24);
            ack.put(selfId).putLong(nonce);
            sendToPeer(peer, ack.array());
        }
        markOpen(peer);
    }

    /**
     * The unlocked check skips repeat calls. The flag is set under the peer monitor with notifyAll
     * so that waiting connect calls wake up. Elapsed time is measured from the punch start, or
     * from peer creation if punching was never started.
     */
    private void markOpen(Peer peer) {
        if (peer.open) return;
        synchronized (peer) {
            peer.open = true;
            peer.punchDeadlineNanos = 0L;
            peer.notifyAll();
        }
        LOG.info("P2P: UDP path to {} is open", peer.address);
        long start = peer.punchStartNanos != 0L ? peer.punchStartNanos : peer.createdNanos;
        if (Telemetry.isEnabled()) {
            Telemetry.event("p2p.punch.ok",
                    Telemetry.anonymize(peer.address),
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }
    }

    /**
     * Opens are accepted only from open peers. An unknown id is refused with a close packet when
     * no handler is set or the peer already has 16 sessions. If the handler throws, the session is
     * removed and no reply is sent. A repeated open for an existing session is acknowledged again,
     * which covers a lost ack.
     */
    private void handleSessionOpen(InetSocketAddress from, int sessionId) {
        Peer peer = peers.get(from);
        if (peer == null || !peer.open || sessionId == 0) return;
        peer.lastRecvNanos = System.nanoTime();
        Session session = peer.sessions.get(sessionId);
        if (session == null) {
            Consumer<Session> handler = incomingHandler;
            if (handler == null || peer.sessions.size() >= MAX_SESSIONS_PER_PEER) {
                ByteBuffer close = packets.allocate((byte) 24, Integer.BYTES);
                close.putInt(sessionId);
                sendToPeer(peer, close.array());
                return;
            }
            session = new Session(this, peer, sessionId, false);
            peer.sessions.put(sessionId, session);
            try {
                handler.accept(session);
            } catch (Throwable t) {
                peer.sessions.remove(sessionId, session);
                return;
            }
        }
        ByteBuffer ack = packets.allocate((byte) 21, Integer.BYTES);
        ack.putInt(sessionId);
        sendToPeer(peer, ack.array());
    }

    private void handleSessionMessage(InetSocketAddress from, byte type, ByteBuffer bb) {
        Peer peer = peers.get(from);
        if (peer == null) return;
        peer.lastRecvNanos = System.nanoTime();
        int sessionId = bb.getInt();
        Session session = peer.sessions.get(sessionId);
        if (session == null) {
            // Data for an unknown session on an open peer is answered with a close packet, so the
            // sender stops sending for that id.
            if (type == 22 && peer.open) {
                ByteBuffer close = packets.allocate((byte) 24, Integer.BYTES);
                close.putInt(sessionId);
                sendToPeer(peer, close.array());
            }
            return;
        }
        switch (type) {
            case 21 -> session.onAck();
            case 22 -> {
                // Data layout: 4-byte sequence, 1-byte flags, unsigned 16-bit length, then the
                // payload; a length above 1180 or beyond the received bytes drops the packet.
                int seq = bb.getInt();
                byte flags = bb.get();
                int len = Short.toUnsignedInt(bb.getShort());
                if (len > 1180 || len > bb.remaining()) return;
                byte[] payload = new byte[len];
                bb.get(payload);
                session.onData(seq, flags, payload);
            }
            case 23 -> {
                int highest = bb.getInt();
                long mask = bb.getLong();
                int window = bb.getInt();
                session.onStatus(highest, mask, window);
            }
            case 24 -> session.onClose();
            default -> { }
        }
    }

    /**
     * Returns null when the address is unknown and the table already holds 512 peers, or when the
     * manager is closed.
     */
    private Peer getOrCreatePeer(InetSocketAddress address, boolean create) {
        Peer peer = peers.get(address);
        if (peer == null && create && !closed) {
            if (peers.size() >= MAX_PEERS) return null;
            peer = peers.computeIfAbsent(address, Peer::new);
        }
        return peer;
    }

    private void beginPunch(Peer peer) {
        if (peer.open) return;
        long now = System.nanoTime();
        // The window restarts only when less than half of it (15 s) remains, so repeated calls
        // early in an attempt do not push the deadline out; a peer whose deadline is 0, as set by
        // markOpen, always restarts. Setting nextPunchNanos to now makes the next tick send at
        // once.
        if (peer.punchDeadlineNanos - now < PUNCH_TIMEOUT_NANOS / 2L) {
            peer.punchDeadlineNanos = now + PUNCH_TIMEOUT_NANOS;
            peer.nextPunchNanos = now;
            if (peer.punchStartNanos == 0L) {
                peer.punchStartNanos = now;
                if (Telemetry.isEnabled()) {
                    Telemetry.event("p2p.punch.start",
                            Telemetry.anonymize(peer.address));
                }
            }
        }
    }

    private void maybeResolveStun(long now) {
        // Only one DNS batch runs at a time. Each server is resolved on its own thread into its
        // own slot, and every success rebuilds the pool in configuration order.
        if (dnsResolving || now - nextDnsResolveNanos < 0) return;
        List<String> servers = stunServers;
        if (servers.isEmpty()) {
            nextDnsResolveNanos = now + STUN_REFRESH_NANOS;
            return;
        }
        dnsResolving = true;
        // результат по индексу — порядок пула совпадает с порядком в конфиге (приоритет)
        InetSocketAddress[] slots = new InetSocketAddress[servers.size()];
        AtomicInteger pending = new AtomicInteger(servers.size());
        for (int i = 0; i < servers.size(); i++) {
            final int slot = i;
            final String server = servers.get(i);
            Threads.create("P2P-STUN-DNS", () -> {
                InetSocketAddress address = resolveStun(server);
                synchronized (slots) {
                    slots[slot] = address;
                    if (address != null) {
                        // пересобираем пул из уже разрешённых слотов
                        updateResolvedStun(slots);
                    }
                }
                // The last thread to finish schedules the next resolve: 30 min later, or 1 min
                // later if nothing resolved. A failure with no resolved servers is reported once
                // until some server resolves again.
                if (pending.decrementAndGet() == 0) {
                    nextDnsResolveNanos = System.nanoTime()
                            + (resolvedStunServers.isEmpty() ? TimeUnit.MINUTES.toNanos(1L) : STUN_REFRESH_NANOS);
                    dnsResolving = false;
                    if (resolvedStunServers.isEmpty() && !stunFailReported && !closed) {
                        stunFailReported = true;
                        Telemetry.event("p2p.nat.stun.fail", "dns");
                    }
                }
            }).start();
        }
    }

    /**
     * Splits at the last colon: "host:19302" gives port 19302, and no colon (or a leading one)
     * gives 3478. Out-of-range or non-numeric ports, lookup failures and hosts with no IPv4
     * address all return null.
     */
    private static InetSocketAddress resolveStun(String server) {
        try {
            int separator = server.lastIndexOf(':');
            String host = separator > 0 ? server.substring(0, separator) : server;
            int port = separator > 0 ? Integer.parseInt(server.substring(separator + 1)) : 3478;
            if (port <= 0 || port >= 65536) return null;
            // берём первый IPv4-адрес
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                if (addr instanceof Inet4Address) return new InetSocketAddress(addr, port);
            }
            return null;
        } catch (Throwable e) {
            LOG.debug("P2P: STUN server {} not resolved", server, e);
            return null;
        }
    }

    /**
     * Drops duplicate addresses while keeping slot order. When the pool was empty, the next probe
     * is moved to now, so discovery starts without waiting out the backoff.
     */
    private void updateResolvedStun(InetSocketAddress[] slots) {
        List<InetSocketAddress> list = new ArrayList<>();
        for (InetSocketAddress address : slots) {
            if (address != null && !list.contains(address)) list.add(address);
        }
        boolean wasEmpty = resolvedStunServers.isEmpty();
        resolvedStunServers = List.copyOf(list);
        stunFailReported = false;
        if (wasEmpty) nextStunProbeNanos = System.nanoTime();
    }

    /**
     * Called on every tick. Before the next round is due, it only tops up a recent full round with
     * servers that became resolvable. When a round is due, it picks targets, opens a new round id
     * and schedules the next round.
     */
    private void runStunRound(long now) {
        maybeResolveStun(now);
        pendingProbes.values().removeIf(p -> now - p.getSentNanos() > ROUND_GRACE_NANOS);
        List<InetSocketAddress> resolved = resolvedStunServers;
        if (resolved.isEmpty()) return;
        if (now - nextStunProbeNanos < 0) {
            // в пределах grace досылаем пробы серверам, ещё не опрошенным в текущем full-раунде
            if (fullProbeRound && now - lastStunRoundNanos < ROUND_GRACE_NANOS) {
                for (InetSocketAddress address : resolved.subList(0, Math.min(MAX_STUN_SERVERS, resolved.size()))) {
                    if (probedAddresses.add(address)) sendStunProbe(address, stunRoundId, now);
                }
            }
            return;
        }
        InetSocketAddress current = externalAddress;
        List<InetSocketAddress> fresh = new ArrayList<>();
        // A server is fresh when it replied within 80 s and reported the current external address.
        // Fresh servers are sorted newest first, so a keepalive round probes the 3 most recent.
        for (InetSocketAddress address : resolved) {
            Long last = lastReplyNanos.get(address);
            if (last != null && now - last < STUN_FRESH_NANOS && current != null
                    && current.equals(mappedAddresses.get(address))) {
                fresh.add(address);
            }
        }
        fresh.sort((a, b) -> Long.compare(lastReplyNanos.get(b), lastReplyNanos.get(a)));
        // A full round runs when NAT info is stale or fewer than 2 servers are fresh; for example,
        // known NAT with 5 fresh servers probes 3 of them, while 1 fresh server triggers a full
        // round.
        boolean fullRound = getNatInfo() == null || fresh.size() < 2;
        List<InetSocketAddress> targets = fullRound
                ? resolved.subList(0, Math.min(MAX_STUN_SERVERS, resolved.size()))
                : fresh.subList(0, Math.min(3, fresh.size()));
        // сколько раундов подряд без ответов — диагноз для телеметрии/отладки
        if (getNatInfo() == null) {
            if (++timeoutRounds > 2 && !timeoutReported) {
                timeoutReported = true;
                Telemetry.event("p2p.nat.stun.fail", "timeout");
            }
        }
        long round;
        synchronized (natLock) {
            // The new id turns away votes from probes of earlier rounds that are still in flight.
            round = ++stunRoundId;
            roundVotes.clear();
            probedAddresses.clear();
            lastStunRoundNanos = now;
            fullProbeRound = fullRound;
        }
        for (InetSocketAddress address : targets) {
            probedAddresses.add(address);
            sendStunProbe(address, round, now);
        }
        // Known NAT is refreshed every 25 s; otherwise the backoff delay applies and then doubles.
        if (getNatInfo() != null) {
            nextStunProbeNanos = now + STUN_KEEPALIVE_NANOS;
        } else {
            nextStunProbeNanos = now + stunRetryNanos;
            stunRetryNanos = Math.min(STUN_RETRY_MAX_NANOS, stunRetryNanos * 2L);
        }
    }

    private void sendStunProbe(InetSocketAddress dest, long roundId, long now) {
        byte[] transactionId = new byte[12];
        random.nextBytes(transactionId);
        // The probe is registered before sending, so a fast reply cannot arrive before its
        // transaction is known.
        pendingProbes.put(TransactionKeys.key(transactionId), new PendingProbe(dest, roundId, now));
        sendRaw(dest, StunCodec.buildRequest(transactionId));
    }

    /**
     * Throwables are caught because scheduleWithFixedDelay cancels all later runs once a task
     * throws.
     */
    private void tick() {
        try {
            tickPeers(System.nanoTime());
        } catch (Throwable t) {
            LOG.debug("UDP tick failed", t);
        }
    }

    private void tickPeers(long now) {
        runStunRound(now);
        for (Peer peer : peers.values()) {
            if (!peer.open) {
                // Punch requests carry nonce 0 and go out only while the deadline is in the future
                // and the pacing time has passed.
                if (peer.punchDeadlineNanos != 0L && now - peer.punchDeadlineNanos < 0L && now - peer.nextPunchNanos >= 0L) {
                    ByteBuffer req = packets.allocate((byte) 10, 24);
                    req.put(selfId).putLong(0L);
                    sendToPeer(peer, req.array());
                    long remaining = peer.punchDeadlineNanos - now;
                    // Elapsed time is the window minus what remains: with 29 s remaining, 1 s has
                    // passed and the next request follows in 150 ms; with 20 s remaining it
                    // follows in 500 ms.
                    peer.nextPunchNanos = now + (PUNCH_TIMEOUT_NANOS - remaining < TimeUnit.SECONDS.toNanos(3L) ? PUNCH_FAST_NANOS : PUNCH_SLOW_NANOS);
                }
                // A timed-out attempt is reported once per peer, and only if punching was actually
                // started.
                if (peer.punchDeadlineNanos != 0L && now - peer.punchDeadlineNanos >= 0L
                        && peer.punchStartNanos != 0L && !peer.punchFailReported) {
                    peer.punchFailReported = true;
                    if (Telemetry.isEnabled()) {
                        Telemetry.event("p2p.punch.fail",
                                Telemetry.anonymize(peer.address), "timeout");
                    }
                }
                // An unopened peer is dropped once it is more than 60 s past its punch deadline
                // and more than 60 s old.
                if (now - peer.punchDeadlineNanos > IDLE_TIMEOUT_NANOS && now - peer.createdNanos > IDLE_TIMEOUT_NANOS) {
                    peers.remove(peer.address, peer);
                }
                continue;
            }
            // A silent open peer is removed, and its sessions are failed so their users see the
            // lost path.
            if (now - peer.lastRecvNanos > IDLE_TIMEOUT_NANOS) {
                peers.remove(peer.address, peer);
                for (Session session : peer.sessions.values()) {
                    session.fail(new SocketException("UDP path to " + peer.address + " is closed"));
                }
                continue;
            }
            // Pings keep the path alive while sessions exist or the peer was heard from within 30
            // s. A peer with no sessions that stays quiet longer stops being pinged and expires at
            // 60 s.
            if (now - peer.lastSentNanos > KEEPALIVE_NANOS
                    && (!peer.sessions.isEmpty() || now - peer.lastRecvNanos < IDLE_TIMEOUT_NANOS / 2)) {
                ByteBuffer ping = packets.allocate((byte) 12, Long.BYTES);
                ping.putLong(now);
                sendToPeer(peer, ping.array());
            }
            for (Session session : peer.sessions.values()) {
                session.onTick(now);
            }
        }
    }

    @Override
    public void close() {
        // Sessions are failed first; setting closed and then notifying makes waiting connect calls
        // throw. Closing the socket last unblocks receive, and the receive loop then exits.
        for (Peer peer : peers.values()) {
            for (Session session : peer.sessions.values()) {
                session.fail(new SocketException("UDP closed"));
            }
        }
        closed = true;
        for (Peer peer : peers.values()) {
            synchronized (peer) {
                peer.notifyAll();
            }
        }
        peers.clear();
        scheduler.shutdownNow();
        DatagramSocket sock = this.socket;
        if (sock != null) sock.close();
    }
}
