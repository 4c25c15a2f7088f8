package pro.gravit.launcher;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RpcConfigTest {
    @Test
    void defaultPresetsSurviveJson() {
        Gson gson = new Gson();
        RpcConfig config = gson.fromJson(gson.toJson(RpcConfig.createDefault()), RpcConfig.class);
        assertEquals(810913859371532298L, config.clientId);
        assertEquals(List.of("login", "authorized", "client"), List.copyOf(config.presets.keySet()));
        var client = config.presets.get("client");
        assertEquals("Играет на %profileName%", client.get("state"));
        assertEquals("false", client.get("firstButtonEnable"));
        assertEquals("https://example.com", client.get("secondButtonUrl"));
        assertEquals(List.of("details", "state", "largeImageKey", "smallImageKey", "largeImageText", "smallImageText",
                "firstButtonEnable", "firstButtonName", "firstButtonUrl", "secondButtonEnable", "secondButtonName",
                "secondButtonUrl"), List.copyOf(client.keySet()));
        assertEquals(List.copyOf(new RpcConfig().presets.get("login").keySet()), List.copyOf(config.presets.get("login").keySet()));
    }
}
