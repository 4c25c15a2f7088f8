package pro.gravit.launcher;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemInfoCollectorTest {
    @Test
    void collectsMachineFactsWithoutNames() {
        JsonObject info = SystemInfoCollector.collect();
        assertEquals(MemoryInfo.totalMemory() / (1024 * 1024), info.get("ramMb").getAsLong());
        assertTrue(info.get("ramMb").getAsLong() > 0);
        assertEquals(Runtime.getRuntime().availableProcessors(), info.get("cpus").getAsInt());
        assertTrue(info.has("nets") && info.has("vpn") && info.has("ipv4"));
        assertEquals(SystemInfoCollector.scriptType(System.getProperty("user.name")), info.get("userName").getAsString());

        assertEquals("mixed+space", SystemInfoCollector.scriptType("Иван Petrov"));
        assertEquals("cyrillic", SystemInfoCollector.scriptType("Иван"));
        assertEquals("other", SystemInfoCollector.scriptType("José"));
        assertEquals("latin", SystemInfoCollector.scriptType("123"));
    }
}
