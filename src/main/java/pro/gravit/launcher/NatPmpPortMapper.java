package pro.gravit.launcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Best-effort IPv4 NAT-PMP TCP port mapping.
///
/// Asks a local gateway to map a public port to this host's port so that peers can connect directly.
/// The mapping is requested with a lifetime of one hour and removed again on [#close()].
///
/// Candidate gateways are the default IPv4 route (parsed from `/proc/net/route` on Linux), followed by the `.1`
/// and `.254` addresses of this host's site-local IPv4 subnets.
public final class NatPmpPortMapper implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(NatPmpPortMapper.class);

    private static final int NATPMP_PORT = 5351;
    private static final int LIFETIME_SECONDS = 3600;

    /**
     * Volatile because mapPort and close may run on different threads; close must see the values
     * from the last successful mapping.
     */
    private volatile InetAddress gateway;
    private volatile int privatePort;
    private volatile int externalPort;

    public NatPmpPortMapper() {
    }

    /// Asks the candidate gateways in turn to map a public port to local `localPort`, suggesting the same
    /// number as public port.
    ///
    /// @return the public port mapped by the first gateway that succeeded, or 0 if none did
    public int mapPort(int localPort) {
        // Gateways are tried in order and the first positive mapping wins. A failure only moves on
        // to the next candidate.
        for (InetAddress gw : getGateways()) {
            try {
                // The local port is also the suggested public port. The gateway may grant another
                // one, so the returned number is what counts.
                int mapped = requestMapping(gw, localPort, localPort, LIFETIME_SECONDS);
                if (mapped > 0) {
                    this.gateway = gw;
                    this.privatePort = localPort;
                    this.externalPort = mapped;
                    LOGGER.info("P2P: NAT-PMP mapped external port {} -> {} via {}", mapped, localPort, gw.getHostAddress());
                    return mapped;
                }
            } catch (Throwable e) {
                LOGGER.debug("P2P: NAT-PMP via {} failed", gw, e);
            }
        }
        return 0;
    }

    static int requestMapping(InetAddress gateway, int privatePort, int suggestedPort, int lifetimeSeconds) throws IOException {
        // NAT-PMP request: [version(1)=0][opcode(1)=2 TCP]
        //   [reserved(2)=0][private_port(2)][suggested_public_port(2)][lifetime_seconds(4)]
        var buf = ByteBuffer.allocate(12);
        // The short casts keep the low 16 bits, so ports above 32767 still go out correctly: 50000
        // becomes (short) -15536, sent as bytes 0xC3 0x50.
        buf.put((byte) 0).put((byte) 2).putShort((short) 0)
                .putShort((short) privatePort).putShort((short) suggestedPort).putInt(lifetimeSeconds);
        try (var socket = new DatagramSocket()) {
            int timeoutMs = 250;
            // Each gateway waits at most 250 + 500 + 1000 + 2000 = 3750 ms for replies.
            for (int attempt = 0; attempt < 4; attempt++) { // timeouts 250, 500, 1000, 2000 ms
                socket.setSoTimeout(timeoutMs);
                // The same 12-byte request is resent on every attempt.
                socket.send(new DatagramPacket(buf.array(), 12, new InetSocketAddress(gateway, NATPMP_PORT)));

                // NAT-PMP response: [ver(1)][op|0x80(1)][result(2)][epoch(4)][priv_port(2)][pub_port(2)][lifetime(4)]
                var respBuf = new byte[16];
                var packet = new DatagramPacket(respBuf, respBuf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    timeoutMs *= 2;
                    continue;
                }
                // A reply from another address or one shorter than 16 bytes uses up an attempt
                // without doubling the timeout.
                if (!packet.getAddress().equals(gateway) || packet.getLength() < 16)
                    continue;

                var resp = ByteBuffer.wrap(respBuf);
                int version = resp.get() & 0xFF;
                int opcode = resp.get() & 0xFF;
                int result = resp.getShort() & 0xFFFF;
                resp.getInt(); //secondsSinceStartOfEpoch
                int returnedPrivatePort = resp.getShort() & 0xFFFF;
                int mappedPublicPort = resp.getShort() & 0xFFFF;
                // Opcode 130 is 128 + 2, the reply to a TCP request. A reply for a different
                // private port is ignored like a stray packet.
                if (version != 0 || opcode != 128 + 2 || returnedPrivatePort != privatePort)
                    continue;
                // A public port of 0 is also returned as 0, which mapPort treats as failure.
                return result == 0 ? mappedPublicPort : 0; // non-zero result code: no mapping
            }
            return 0;
        }
    }

    /// Discovers candidate IPv4 gateways of this host.
    ///
    /// Primary source is the default IPv4 route in `/proc/net/route` (Linux). The `.1` and `.254` addresses of
    /// every site-local IPv4 subnet of the active, non-loopback, non-virtual interfaces follow.
    ///
    /// @return up to six unique candidate gateways, default-route entries first
    static List<InetAddress> getGateways() {
        // Insertion order puts default-route entries first, and the set drops a fallback address
        // that repeats one.
        var gateways = new LinkedHashSet<InetAddress>();

        //prefer the actual default-route entry (Linux /proc/net/route, destination = 0.0.0.0)
        try {
            var route = Path.of("/proc/net/route");
            if (Files.isReadable(route)) {
                for (var line : Files.readAllLines(route, StandardCharsets.US_ASCII)) {
                    var fields = line.trim().split("\\s+");
                    if (fields.length > 2 && fields[1].equals("00000000") && !fields[2].equals("00000000")) {
                        // For example "0101A8C0" gives bytes C0, A8, 01, 01, that is 192.168.1.1.
                        long hex = Long.parseLong(fields[2], 16); //stored little-endian
                        byte[] addr = { (byte) hex, (byte) (hex >> 8), (byte) (hex >> 16), (byte) (hex >> 24) };
                        gateways.add(InetAddress.getByAddress(addr));
                    }
                }
            }
        } catch (Throwable ignored) { }

        //fallback - .1 and .254 from every local site-local IPv4 subnet
        try {
            var ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                var iface = ifaces.nextElement();
                if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) continue;
                for (var it = iface.getInetAddresses(); it.hasMoreElements(); ) {
                    var addr = it.nextElement();
                    if (!(addr instanceof Inet4Address) || !addr.isSiteLocalAddress()) continue;
                    var raw = addr.getAddress();
                    for (int host : new int[] { 1, 254 }) {
                        var cand = raw.clone();
                        // Only the last byte is replaced, so each address is treated as part of a
                        // /24 subnet.
                        cand[3] = (byte) host;
                        if (cand[3] != raw[3]) // skip this host's own address
                            gateways.add(InetAddress.getByAddress(cand));
                    }
                }
            }
        } catch (Throwable ignored) { }

        var out = new ArrayList<>(gateways);
        // The result has at most six entries; a longer list is returned as a view of its first
        // six.
        return out.size() > 6 ? out.subList(0, 6) : out;
    }

    @Override
    public void close() {
        // Local copy, so the null check and the request use the same volatile read.
        var gw = gateway;
        if (gw != null && externalPort != 0) {
            try {
                // A suggested port of 0 with lifetime 0 asks for removal. The reply and any error
                // are ignored.
                requestMapping(gw, privatePort, 0, 0); // lifetime=0 removes the mapping
            } catch (Throwable ignored) {
            }
            // Cleared even if removal failed, so a second close sends nothing.
            externalPort = 0;
        }
    }
}
