package pro.gravit.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import pro.gravit.launcher.base.request.RequestException;
import pro.gravit.launcher.base.request.auth.AuthRequest;
import pro.gravit.launcher.base.request.websockets.ClientWebSocketService;
import pro.gravit.launcher.core.api.method.AuthMethod;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.core.api.method.AuthMethodDetails;
import pro.gravit.launcher.core.api.method.details.AuthDeviceFlowDetails;
import pro.gravit.launcher.core.api.method.details.AuthLoginOnlyDetails;
import pro.gravit.launcher.core.api.method.details.AuthTotpDetails;
import pro.gravit.launcher.core.api.method.password.AuthChainPassword;
import pro.gravit.launcher.core.api.method.password.AuthPlainPassword;
import pro.gravit.launcher.core.api.method.password.AuthTotpPassword;
import pro.gravit.utils.helper.StartupProfiler;
import stubs.launchserver.LaunchServerStub;

import static org.junit.jupiter.api.Assertions.*;

/** The components with public calls and no screen of their own (their servers stood in for on loopback). */
class ComponentsTest {
    /**
     * Three exchanges run here: a mapping that succeeds with public port 40000, a removal with
     * lifetime 0, and a refused mapping. Each must come back as the mapped public port or as 0.
     */
    @Test
    void natPmpRequestAnsweredSkippingStrayRepliesAndRefusals() throws Exception {
        // mapPort only asks real gateways; the responder stands at 127.0.0.1:5351 for the path it uses.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The responder thread fills this list and the test thread reads it, hence a concurrent
        // list.
        List<ByteBuffer> requests = new CopyOnWriteArrayList<>();
        // Binding 5351 fails the test if another socket holds that port. Closing the socket at the
        // end of the block makes receive throw, which ends the responder loop.
        try (DatagramSocket gateway = new DatagramSocket(new InetSocketAddress(loopback, 5351))) {
            Thread responder = new Thread(() -> {
                try {
                    while (true) {
                        // Twelve bytes hold a whole mapping request, as read below: the private
                        // port at offset 4, the public port at 6 and the lifetime at 8.
                        DatagramPacket in = new DatagramPacket(new byte[12], 12);
                        gateway.receive(in);
                        ByteBuffer req = ByteBuffer.wrap(in.getData().clone());
                        requests.add(req);
                        // Masking with 0xFFFF reads the port as unsigned, so 50000 is not seen as
                        // a negative short.
                        int priv = req.getShort(4) & 0xFFFF;
                        // A reply for another private port first, then the answer; port 25565 is refused (result 2).
                        gateway.send(natPmpReply(in, 0, priv + 1, 1));
                        // A removal (lifetime 0) gets public port 0. Any other lifetime gets
                        // 40000, and for private port 25565 the result code is 2.
                        gateway.send(natPmpReply(in, priv == 25565 ? 2 : 0, priv, req.getInt(8) == 0 ? 0 : 40000));
                    }
                } catch (Exception closed) {
                }
            });
            // The thread is a daemon, so a responder still blocked in receive never keeps the JVM
            // alive.
            responder.setDaemon(true);
            responder.start();
            // Port 50000 is asked for 3600 seconds. The stray reply for 50001 must be skipped and
            // 40000 returned.
            assertEquals(40000, NatPmpPortMapper.requestMapping(loopback, 50000, 50000, 3600));
            // A removal request with public port 0 and lifetime 0, answered with public port 0.
            assertEquals(0, NatPmpPortMapper.requestMapping(loopback, 50000, 0, 0));
            // Result 2 makes the mapper return 0, not the port carried in the refusal.
            assertEquals(0, NatPmpPortMapper.requestMapping(loopback, 25565, 25565, 3600));
        }
        // The first request sent is the one from the first mapping call.
        ByteBuffer first = requests.get(0);
        // Version 0, opcode 2, both ports 50000 and lifetime 3600, as the mapper wrote them.
        assertArrayEquals(new int[]{0, 2, 50000, 50000, 3600},
                new int[]{first.get(0), first.get(1), first.getShort(4) & 0xFFFF, first.getShort(6) & 0xFFFF, first.getInt(8)});
        // Any request with lifetime 0 for private port 50000 counts as the removal, whatever its
        // place in the list.
        assertTrue(requests.stream().anyMatch(r -> r.getInt(8) == 0 && (r.getShort(4) & 0xFFFF) == 50000), "removal sent");
    }

    /**
     * Builds a 16-byte reply addressed to the request's sender. It holds version 0, opcode 130,
     * the result, a seconds field of 1, the two ports and lifetime 3600.
     */
    private static DatagramPacket natPmpReply(DatagramPacket to, int result, int privatePort, int publicPort) {
        ByteBuffer b = ByteBuffer.allocate(16).put((byte) 0).put((byte) 130).putShort((short) result).putInt(1)
                .putShort((short) privatePort).putShort((short) publicPort).putInt(3600);
        return new DatagramPacket(b.array(), 16, to.getSocketAddress());
    }

    @Test
    void crashReportsReportedOnceWhenFinished(@TempDir Path client) throws Exception {
        // The folder and crash-old.txt exist before the watcher is built, so the old report never
        // reaches the callback.
        Path dir = Files.createDirectories(client.resolve("crash-reports"));
        Files.writeString(dir.resolve("crash-old.txt"), "old");
        List<String> seen = new ArrayList<>();
        // The callback records names only and ignores the modification time it also gets.
        CrashReportWatcher watcher = new CrashReportWatcher(client, (name, mtime) -> seen.add(name));
        Files.writeString(dir.resolve("crash-new.txt"), "partial");
        // A zero-byte report and a file not named like a report. Only the first ever reaches the
        // callback, and only through a forced scan.
        Files.writeString(dir.resolve("crash-empty.txt"), "");
        Files.writeString(dir.resolve("latest.log"), "not a report");
        // The first scan notes the size of each new file.
        watcher.scan(false);
        Files.writeString(dir.resolve("crash-new.txt"), "partial, now whole");
        // The size changed since the last scan (7 to 18 bytes), so nothing is reported yet.
        watcher.scan(false);
        assertEquals(List.of(), seen, "size not yet stable");
        // The size is the same as at the previous scan, so crash-new.txt is reported.
        watcher.scan(false);
        assertEquals(List.of("crash-new.txt"), seen);
        // Two forced scans report the empty file once and do not report crash-new.txt again.
        watcher.scan(true);
        watcher.scan(true);
        assertEquals(List.of("crash-new.txt", "crash-empty.txt"), seen, "an empty report only with force, once");
    }

    @Test
    void systemInfoWithMemoryAndNameScripts() {
        // This reads the real machine, so it only checks what any host has: positive RAM and the
        // nets and ipv4 keys.
        JsonObject info = SystemInfoCollector.collect();
        assertTrue(info.get("ramMb").getAsLong() > 0 && info.has("nets") && info.has("ipv4"));
        // Cyrillic plus Latin with a space gives mixed+space. An accented Latin letter counts as
        // other, while digits alone count as latin.
        assertEquals(List.of("mixed+space", "cyrillic", "other", "latin"), List.of(SystemInfoCollector.scriptType("Иван Petrov"),
                SystemInfoCollector.scriptType("Иван"), SystemInfoCollector.scriptType("José"), SystemInfoCollector.scriptType("123")));
    }

    @Test
    void fileVisitorsCopyCountAndPrune(@TempDir Path tmp) throws Exception {
        // src holds 5 + 10 bytes of files and an empty directory, and dst already has a stale
        // a.jar.
        Files.createDirectories(tmp.resolve("src/mods/empty"));
        Files.writeString(tmp.resolve("src/options.txt"), "12345");
        Files.writeString(tmp.resolve("src/mods/a.jar"), "1234567890");
        Path dst = Files.createDirectories(tmp.resolve("dst/mods"));
        Files.writeString(dst.resolve("a.jar"), "stale");
        AtomicLong copied = new AtomicLong();
        // The callback gets the copied byte counts, so copied sums to 15, and the stale a.jar is
        // overwritten.
        Files.walkFileTree(tmp.resolve("src"), new CopyFileVisitor(dst.getParent(), tmp.resolve("src"), copied::addAndGet));
        assertEquals(15, copied.get());
        assertEquals("1234567890", Files.readString(dst.resolve("a.jar")));
        long[] size = new long[1];
        // SizeCountingVisitor adds every file size under dst into size[0].
        Files.walkFileTree(dst.getParent(), new SizeCountingVisitor(size));
        assertEquals(15, size[0]);
        // Empty directories are removed, while directories with files, such as mods, stay.
        Files.walkFileTree(dst.getParent(), new EmptyDirDeleter());
        assertFalse(Files.exists(dst.resolve("empty")));
        assertTrue(Files.exists(dst.resolve("a.jar")));
    }

    @Test
    void rpcDefaultPresetsSurviveJson() {
        Gson gson = new Gson();
        // A round trip through Gson, so the checks cover what a saved and reloaded config holds.
        RpcConfig config = gson.fromJson(gson.toJson(RpcConfig.createDefault()), RpcConfig.class);
        // Key order survives the round trip: login, authorized, client.
        assertEquals(List.of("login", "authorized", "client"), List.copyOf(config.presets.keySet()));
        assertEquals("Играет на %profileName%", config.presets.get("client").get("state"));
        // Flags are stored as strings, not as booleans.
        assertEquals("false", config.presets.get("client").get("firstButtonEnable"));
        // The client preset carries the same keys, in the same order, as the login preset of a
        // fresh config.
        assertEquals(List.copyOf(new RpcConfig().presets.get("login").keySet()), List.copyOf(config.presets.get("client").keySet()));
    }

    @Test
    void updateWindowShowsStatusAndProgress() throws Exception {
        // create opens a JFrame. The test takes the first displayable JFrame it finds, so no other
        // such frame may be open.
        UpdateWindow window = UpdateWindow.create();
        JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JFrame && f.isDisplayable())
                .findFirst().orElseThrow();
        // Component 1 of the content pane is the status label and component 2 is the bar.
        JPanel root = (JPanel) frame.getContentPane();
        JProgressBar bar = (JProgressBar) root.getComponent(2);
        // A zero total comes before a known one; the later call must leave the bar determinate.
        window.setProgress(10, 0);
        window.setStatus("Скачиваем 2 из 8");
        // 512 of 2048 is a quarter, shown as 250 on the bar's scale of 1000.
        window.setProgress(512, 2048);
        // An empty task run and waited for on the Swing thread, so the updates queued before it
        // have been applied.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("Скачиваем 2 из 8", ((JLabel) root.getComponent(1)).getText());
        assertEquals(250, bar.getValue());
        assertFalse(bar.isIndeterminate());
        // Progress past the total is capped at 1000.
        window.setProgress(5000, 2048);
        window.close();
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1000, bar.getValue());
        // After close the frame is no longer displayable.
        assertFalse(frame.isDisplayable());
    }

    @Test
    void startupProfilerMarksStepsOnlyWhenEnabled() throws Exception {
        // The profiler writes to System.err, which is captured here. The finally block restores it
        // and clears the properties, so later tests see neither.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // Before the property is set, this mark prints nothing; the count of three lines below
            // checks that.
            StartupProfiler.mark("hidden %d", 1);
            System.setProperty(StartupProfiler.ENABLE_PROPERTY, "true");
            System.setProperty(StartupProfiler.NAME_PROPERTY, "test");
            // The name from NAME_PROPERTY wins over the default name, as the [STARTUP:test] prefix
            // shows.
            StartupProfiler.setDefaultName("ignored");
            long since = StartupProfiler.checkpoint();
            // The 40 ms sleep makes the next step last at least 40 ms, which the regexes require:
            // 4x, 5x to 9x, or three or more digits.
            Thread.sleep(40);
            StartupProfiler.mark("fonts %s", "loaded");
            // This step is measured from the checkpoint, so it also shows 40 ms or more, even
            // though a mark came just before.
            StartupProfiler.markSince(since, "scene");
            StartupProfiler.finish("done");
        } finally {
            System.setErr(err);
            System.clearProperty(StartupProfiler.ENABLE_PROPERTY);
            System.clearProperty(StartupProfiler.NAME_PROPERTY);
        }
        // Only profiler lines are kept; any other output on System.err is dropped.
        List<String> lines = out.toString(StandardCharsets.UTF_8).lines().filter(l -> l.contains("[STARTUP")).toList();
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(0).matches(".*\\[STARTUP:test] \\+\\d+ms total \\| \\+(4\\d|[5-9]\\d|\\d{3,})ms step \\| fonts loaded"), lines.get(0));
        assertTrue(lines.get(1).matches(".*\\+(4\\d|[5-9]\\d|\\d{3,})ms step \\| scene"), "counted from the checkpoint: " + lines.get(1));
        assertTrue(lines.get(2).matches(".*\\[STARTUP:test] total=\\d+ms \\| done"), lines.get(2));
    }

    @Test
    void fmStatsFetchedCachedAndRetriedAfterFailure() throws Exception {
        // Port 0 takes a free port. The cached pool lets the Slow handler block while other
        // requests are still answered.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch slowAnswer = new CountDownLatch(1);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stats/", ex -> {
            calls.incrementAndGet();
            // Requests for Slow wait on the latch, so the test decides when that answer comes.
            if (ex.getRequestURI().getPath().endsWith("/Slow")) {
                try {
                    slowAnswer.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Steve's answer starts with a byte order mark and has a second entry that holds only
            // a server. Every other name gets [42], an array whose element is not an object.
            byte[] body = (ex.getRequestURI().getPath().endsWith("/Steve")
                    ? "\ufeff[{\"name\":\"Steve\",\"server\":\"Towny\",\"status\":\"vip\",\"playTime\":3600},{\"server\":\"Vanilla\"}]"
                    : "[42]").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            FmStatsClient client = new FmStatsClient("http://127.0.0.1:" + server.getAddress().getPort() + "/stats/");
            // The numeric playTime comes back as the string 3600, and absent fields come back as
            // null.
            assertEquals(new FmServerStats("Steve", "Towny", "vip", null, "3600", null, null), client.fetch("Steve").get().get(0));
            // The server name matches regardless of case, and an entry with no name still counts.
            assertEquals("Vanilla", client.fetch("Steve", "vanilla").get().orElseThrow().server());
            // With no Skyblock entry, the Optional is empty.
            assertTrue(client.fetch("Steve", "Skyblock").get().isEmpty());
            // Three fetches of Steve cost one HTTP request, because results are cached per name.
            assertEquals(1, calls.get(), "one request per name");
            // An element that is not an object: empty answer and the cache dropped, so the next call asks again.
            assertEquals(List.of(), client.fetch("Alex").get());
            client.fetch("Alex").get();
            // Two calls for Alex cost two requests, because the failed answer was not cached.
            assertEquals(3, calls.get());
            // A failure that comes after another name was fetched leaves that name cached.
            CompletableFuture<List<FmServerStats>> slow = client.fetch("Slow");
            // Steve is still cached, so this completes while Slow waits.
            CompletableFuture<List<FmServerStats>> steve = client.fetch("Steve");
            steve.get();
            // Slow now gets [42], an answer with no objects.
            slowAnswer.countDown();
            assertEquals(List.of(), slow.get());
            // The same future comes back, so Slow's failure did not clear Steve's cached result.
            assertSame(steve, client.fetch("Steve"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Record components named like the interface's getters supply its methods as accessors.
     */
    record Method(String getName, String getDisplayName, boolean isVisible, List<AuthMethodDetails> getDetails) implements AuthMethod {}

    record LoginOnly() implements AuthLoginOnlyDetails {}

    record Totp(int length) implements AuthTotpDetails {}

    record Device(String url, boolean externalBrowserSupport) implements AuthDeviceFlowDetails {}

    @Test
    void authStepsToJsonAndCredentialsBack() {
        Device device = new Device("http://127.0.0.1/device", true);
        // The last step is an anonymous class. Its simple name is empty, hence class "" in the
        // expected JSON.
        AuthMethod std = new Method("std", "Логин", true, List.of(new LoginOnly(), new Totp(6), device, new AuthMethodDetails() { }));
        JsonObject json = AuthMethodJson.toJson(std);
        assertEquals(JsonParser.parseString("{\"name\":\"std\",\"displayName\":\"Логин\",\"visible\":true,\"steps\":[{\"type\":\"loginOnly\"},"
                + "{\"type\":\"totp\",\"length\":6},{\"type\":\"deviceFlow\",\"url\":\"http://127.0.0.1/device\",\"external\":true},"
                + "{\"type\":\"unknown\",\"class\":\"\"}]}"), json);
        // loginOnly steps give no credential. A password and a totp with no value become a chain,
        // with the totp as an empty string.
        assertEquals(new AuthChainPassword(List.of(new AuthPlainPassword("secret"), new AuthTotpPassword(""))), AuthMethodJson.passwordFromJson(
                JsonParser.parseString("[{\"type\":\"loginOnly\"},{\"type\":\"password\",\"value\":\"secret\"},{\"type\":\"totp\"}]").getAsJsonArray()));
        // A single credential comes back by itself, not wrapped in a chain.
        assertEquals(new AuthPlainPassword("x"), AuthMethodJson.passwordFromJson(JsonParser.parseString("[{\"type\":\"password\",\"value\":\"x\"}]").getAsJsonArray()));
        // Steps that carry no credential give null.
        assertNull(AuthMethodJson.passwordFromJson(JsonParser.parseString("[{\"type\":\"loginOnly\"}]").getAsJsonArray()));
        // The steps that toJson wrote are refused as credentials.
        assertThrows(IllegalArgumentException.class, () -> AuthMethodJson.passwordFromJson(json.getAsJsonArray("steps")));
        // Found by method name and step index, also in a later method of that name.
        List<AuthMethod> methods = List.of(new Method("std", "", true, List.of(new LoginOnly())), std);
        // The first std method has no step 2, so the device step at index 2 of the second std
        // method is found.
        assertSame(device, AuthMethodJson.findDeviceFlowDetails(methods, "std", 2));
        // Index 1 is the totp step, not a device flow.
        assertThrows(IllegalArgumentException.class, () -> AuthMethodJson.findDeviceFlowDetails(methods, "std", 1));
        // An index past the last step fails the same way.
        assertThrows(IllegalArgumentException.class, () -> AuthMethodJson.findDeviceFlowDetails(methods, "std", 9));
    }

    @Test
    void fmRepliesAndEventsReadThroughTheRuntimesRegistration(@TempDir Path dataDir) throws Exception {
        // The stub takes a free port, which server.port() reads back.
        LaunchServerStub server = new LaunchServerStub(Path.of("stubs/launchserver-data")).start(0);
        try {
            // The launcher's own start: its link to the server and the types it names.
            FxTestSupport.useLaunchServer("ws://127.0.0.1:" + server.port() + "/api");
            System.setProperty("launcher.dataDir", dataDir.toString());
            // init registers the request and event types that the lines below use.
            new JavaFXApplication().init();
            // Before sign-in, the server refuses stats with this message.
            assertEquals("Войдите в аккаунт", assertThrows(RequestException.class, () -> new FmStatsRequest().request()).getMessage());
            new AuthRequest("test", new AuthPlainPassword("test123"), "std", true, AuthRequest.ConnectTypes.CLIENT).request();
            assertEquals(List.of(new FmServerStats("test", "DiscoTowns", "vip", "2025-12-31", "12h 40m", "2025-09-01", "2025-06-14"),
                    new FmServerStats("test", "Vanilla", "player", null, "3h 5m", "2025-07-15", "2025-05-30")), new FmStatsRequest().request().servers);
            // A WAIT code stays pending with interval 5, and a DONE code is approved.
            DevicePollEvent pending = new FmDevicePollRequest("WAIT-1234").request();
            assertEquals("pending/5 approved", pending.status + "/" + pending.interval + " " + new FmDevicePollRequest("DONE-5678").request().status);
            // An unknown code comes back as a RequestException that carries the server's message.
            assertEquals("Неизвестный код устройства: NOPE", assertThrows(RequestException.class, () -> new FmDevicePollRequest("NOPE").request()).getMessage());
        } finally {
            // Cleared so the property does not reach later tests in this JVM.
            System.clearProperty("launcher.dataDir");
            server.stop();
        }
        // Pushed events are read as the request service reads every frame: by the class registered for its type.
        Gson gson = ClientWebSocketService.gson;
        String prints = "{\"type\":\"fmPrintsWatch\",\"prints\":{\"hwid\":\"a1\"}}";
        // results maps a type name to its class, and the frame's prints object is read as a map.
        assertEquals("a1", ((PrintsWatchEvent) gson.fromJson(prints, ClientWebSocketService.results.get("fmPrintsWatch"))).prints.get("hwid"));
        String reset = "{\"type\":\"fmResetStart\",\"value\":{\"step\":2}}";
        // value stays a JSON object, read here with getAsInt.
        assertEquals(2, ((FmResetStartEvent) gson.fromJson(reset, ClientWebSocketService.results.get("fmResetStart"))).value.get("step").getAsInt());
        String news = "{\"id\":\"7\",\"title\":\"Вайп\",\"server\":\"Towny\"}";
        // Writing the object back gives the same string, so field names and order match the JSON.
        assertEquals(news, gson.toJson(gson.fromJson(news, FmNews.class)));
        String link = "{\"t\":\"сайт\",\"b\":true,\"i\":false,\"u\":true,\"href\":\"https://example.com\"}";
        // The same round trip, for LinkSegment's one-letter keys.
        assertEquals(link, gson.toJson(gson.fromJson(link, LinkSegment.class)));
    }
}
