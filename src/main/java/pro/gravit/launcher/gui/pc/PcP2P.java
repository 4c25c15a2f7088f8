package pro.gravit.launcher.gui.pc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;

import pro.gravit.launcher.gui.JavaFXApplication;

/** This session's P2P upload, read from the status file the P2P seeder writes in the data directory. */
public final class PcP2P {
    static final String STATUS_FILE = "p2p-status.json";

    private PcP2P() {
    }

    /** MiB uploaded so far; negative (unknown) when there is no readable P2P status. */
    public static long uploadedMiB() {
        try {
            Path file = JavaFXApplication.getDataDir().resolve(STATUS_FILE);
            if (!Files.isRegularFile(file)) return -1;
            String json = Files.readString(file, StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject().get("uploadedBytes").getAsLong() / (1024 * 1024);
        } catch (Exception e) {
            return -1;
        }
    }
}
