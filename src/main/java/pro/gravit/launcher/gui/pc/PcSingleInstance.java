package pro.gravit.launcher.gui.pc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.gui.JavaFXApplication;

/**
 * Не даёт запустить второй экземпляр лаунчера: замок на файле {@code launcher.lock}
 * плюс loopback-сокет. Второй экземпляр не просто тихо выходит, а просит
 * работающий показать окно.
 */
public final class PcSingleInstance {
    private static final Logger logger = LoggerFactory.getLogger(PcSingleInstance.class);

    static final String LOCK_FILE = "launcher.lock";
    static final String INSTANCE_FILE = "launcher.instance";
    private static final int IO_TIMEOUT_MS = 2000;
    private static final int WAIT_ATTEMPTS = 15;
    private static final long WAIT_STEP_MS = 200L;

    private static volatile PcSingleInstance current;
    private static volatile boolean pendingShow;

    private final FileChannel channel;
    private final FileLock lock;
    private final ServerSocket server;
    private final Path instanceFile;
    private final String token;
    private final Runnable onShow;

    private PcSingleInstance(FileChannel channel, FileLock lock, ServerSocket server,
                             Path instanceFile, String token, Runnable onShow) {
        this.channel = channel;
        this.lock = lock;
        this.server = server;
        this.instanceFile = instanceFile;
        this.token = token;
        this.onShow = onShow;
    }

    /**
     * false — лаунчер уже запущен, второй стартовать нельзя.
     * <p>
     * Если замок занят, но работающий экземпляр не отвечает, повторяем попытку
     * несколько раз, а затем всё равно запускаемся.
     */
    public static boolean startOrSignal(String[] args) {
        try {
            Path dir = JavaFXApplication.getDataDir();
            // Without a directory there is no lock, and startup is never blocked.
            if (dir == null) {
                return true;
            }
            boolean tray = args != null && List.of(args).contains(PcAutostart.TRAY_ARG);
            // Up to 15 tries 200 ms apart, about 3 s in all. Each try takes the lock first, so if
            // the holder exits in the meantime this process takes over.
            for (int attempt = 0; attempt < WAIT_ATTEMPTS; attempt++) {
                PcSingleInstance instance = open(dir, PcSingleInstance::showRequested);
                if (instance != null) {
                    current = instance;
                    return true;
                }
                // With --tray only a ping is sent, so the running launcher answers but keeps its
                // window hidden.
                if (signal(dir, !tray)) {
                    logger.info("Launcher is already running: {}",
                        tray ? "left in tray" : "asked to show its window");
                    return false;
                }
                // Замок занят, но сокет ещё не отвечает
                Thread.sleep(WAIT_STEP_MS);
            }
            logger.warn("Another launcher holds the lock but does not answer, starting anyway");
            return true;
        } catch (Throwable e) {
            // При сбое проверки лаунчер всё равно запускается
            logger.warn("Single instance check failed, starting anyway", e);
            return true;
        }
    }

    public static void release() {
        PcSingleInstance instance = current;
        // Cleared before closing, so a second call does nothing.
        current = null;
        if (instance != null) {
            instance.close();
        }
    }

    /**
     * Показ окна, запрошенный до того, как окно было готово, выполняется здесь.
     */
    public static synchronized void windowReady(JavaFXApplication app) {
        // Runs, once, a show request that arrived before the window existed.
        if (pendingShow) {
            pendingShow = false;
            PcTray.showMainWindow(app);
        }
    }

    private static synchronized void showRequested() {
        // Runs on the acceptor thread. A request that comes before the window exists is deferred
        // to windowReady; the shared lock keeps windowReady from running between check and flag.
        JavaFXApplication app = JavaFXApplication.getInstance();
        if (app == null || app.getMainStage() == null) {
            pendingShow = true;
            return;
        }
        PcTray.showMainWindow(app);
    }

    /** Захватить замок в {@code dir} и запустить сокет. {@code null}, если уже запущен. */
    static PcSingleInstance open(Path dir, Runnable onShow) throws IOException {
        Files.createDirectories(dir);
        FileChannel channel = FileChannel.open(dir.resolve(LOCK_FILE),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock taken;
        try {
            // Non-blocking; null means another process holds the lock. A lock already held by this
            // same JVM throws instead, and is treated the same way.
            taken = channel.tryLock();
        } catch (OverlappingFileLockException ex) {
            // Замок уже держит этот же процесс
            taken = null;
        }
        if (taken == null) {
            channel.close();
            return null;
        }
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            // Только loopback, сигналить можно только со своей машины
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            // 16 random bytes give a 32-character hex token. Only a client that read it from the
            // instance file gets an answer.
            byte[] raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            String token = HexFormat.of().formatHex(raw);
            Path instanceFile = dir.resolve(INSTANCE_FILE);
            Path tmp = dir.resolve(INSTANCE_FILE + ".tmp");
            // Format: the port on the first line, the token on the second. It is written to a side
            // file and moved over the old one, replacing a file left by an earlier run.
            Files.writeString(tmp, server.getLocalPort() + "\n" + token + "\n", StandardCharsets.UTF_8);
            Files.move(tmp, instanceFile, StandardCopyOption.REPLACE_EXISTING);
            PcSingleInstance instance = new PcSingleInstance(channel, taken, server, instanceFile, token, onShow);
            Thread acceptor = new Thread(instance::acceptLoop, "PcSingleInstance");
            // Daemon, so the listener never keeps the JVM alive on exit.
            acceptor.setDaemon(true);
            acceptor.start();
            return instance;
        } catch (IOException | RuntimeException e) {
            try {
                // Releasing the lock on failure lets the next attempt in startOrSignal take it
                // again; the socket is closed so no bound port is left behind.
                if (server != null) server.close();
                taken.release();
            } catch (IOException ignore) {
            }
            channel.close();
            throw e;
        }
    }

    /** Отправить работающему экземпляру show или ping. {@code true}, если он ответил ok. */
    static boolean signal(Path dir, boolean show) {
        try {
            List<String> lines = Files.readAllLines(dir.resolve(INSTANCE_FILE), StandardCharsets.UTF_8);
            // A missing, short or unparsable file, or a port nobody listens on, gives false, and
            // the caller tries again.
            if (lines.size() < 2) {
                return false;
            }
            int port = Integer.parseInt(lines.get(0).trim());
            String token = lines.get(1).trim();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), IO_TIMEOUT_MS);
                socket.setSoTimeout(IO_TIMEOUT_MS);
                OutputStream output = socket.getOutputStream();
                output.write((token + " " + (show ? "show" : "ping") + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // The server closes without replying on a wrong token, so readLine returns null
                // here and the result is false.
                return "ok".equals(reader.readLine());
            }
        } catch (IOException | RuntimeException e) {
            // Файл ещё не записан или процесс уже не отвечает
            return false;
        }
    }

    private void acceptLoop() {
        // close() makes accept throw. The exception is swallowed, and this check then ends the
        // loop.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                // A client that connects but sends nothing holds the loop for at most 2 s.
                socket.setSoTimeout(IO_TIMEOUT_MS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line = reader.readLine();
                if (line == null) {
                    continue;
                }
                boolean show = line.equals(token + " show");
                if (!show && !line.equals(token + " ping")) {
                    continue; // неверный токен — без ответа
                }
                // The reply goes out before onShow runs, so the caller is not kept waiting on
                // window work.
                socket.getOutputStream().write("ok\n".getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
                if (show) {
                    try {
                        onShow.run();
                    } catch (Throwable e) {
                        logger.warn("Cannot show launcher window", e);
                    }
                }
            } catch (IOException ignore) {
            }
        }
    }

    void close() {
        try {
            // Order: stop answering, remove the instance file so newcomers stop reading a dead
            // port, then free the lock. Each step is attempted even if an earlier one fails.
            server.close();
        } catch (IOException ignore) {
        }
        try {
            Files.deleteIfExists(instanceFile);
        } catch (IOException ignore) {
        }
        try {
            lock.release();
        } catch (IOException ignore) {
        }
        try {
            channel.close();
        } catch (IOException ignore) {
        }
    }
}
