package pro.gravit.launcher;

import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mapper only asks real gateways (default route, .1/.254 of its subnets), so this responder on
 * 127.0.0.1:5351 answers the request/answer path that mapPort and close use.
 */
class NatPmpPortMapperTest {
    @Test
    void requestIsAnsweredSkippingStrayRepliesAndErrorCodes() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        List<ByteBuffer> requests = new ArrayList<>();
        try (DatagramSocket gateway = new DatagramSocket(new InetSocketAddress(loopback, 5351))) {
            Thread responder = new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket in = new DatagramPacket(new byte[12], 12);
                        gateway.receive(in);
                        ByteBuffer req = ByteBuffer.wrap(in.getData().clone());
                        synchronized (requests) {
                            requests.add(req);
                        }
                        int priv = req.getShort(4) & 0xFFFF;
                        int lifetime = req.getInt(8);
                        // First a reply for another private port, which the mapper must ignore.
                        gateway.send(reply(in, 0, priv + 1, 1));
                        // Port 25565 is refused with result 2 (not authorized); lifetime 0 removes.
                        gateway.send(reply(in, priv == 25565 ? 2 : 0, priv, lifetime == 0 ? 0 : 40000));
                    }
                } catch (Exception ignored) {
                    // socket closed: test over
                }
            });
            responder.setDaemon(true);
            responder.start();
            assertEquals(40000, NatPmpPortMapper.requestMapping(loopback, 50000, 50000, 3600));
            assertEquals(0, NatPmpPortMapper.requestMapping(loopback, 50000, 0, 0));
            assertEquals(0, NatPmpPortMapper.requestMapping(loopback, 25565, 25565, 3600));
        }
        ByteBuffer first;
        synchronized (requests) {
            first = requests.get(0);
            assertTrue(requests.stream().anyMatch(r -> r.getInt(8) == 0 && (r.getShort(4) & 0xFFFF) == 50000));
        }
        assertEquals(0, first.get(0));
        assertEquals(2, first.get(1));
        assertEquals(50000, first.getShort(4) & 0xFFFF);
        assertEquals(50000, first.getShort(6) & 0xFFFF);
        assertEquals(3600, first.getInt(8));
    }

    private static DatagramPacket reply(DatagramPacket to, int result, int privatePort, int publicPort) {
        ByteBuffer b = ByteBuffer.allocate(16).put((byte) 0).put((byte) 130).putShort((short) result).putInt(1)
                .putShort((short) privatePort).putShort((short) publicPort).putInt(3600);
        return new DatagramPacket(b.array(), 16, to.getSocketAddress());
    }
}
