package pro.gravit.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import pro.gravit.launcher.core.api.method.AuthMethod;
import pro.gravit.launcher.core.api.method.AuthMethodDetails;
import pro.gravit.launcher.core.api.method.details.AuthDeviceFlowDetails;
import pro.gravit.launcher.core.api.method.details.AuthLoginOnlyDetails;
import pro.gravit.launcher.core.api.method.details.AuthTotpDetails;
import pro.gravit.launcher.core.api.method.password.AuthChainPassword;
import pro.gravit.launcher.core.api.method.password.AuthDeviceCodePassword;
import pro.gravit.launcher.core.api.method.password.AuthPlainPassword;
import pro.gravit.launcher.core.api.method.password.AuthTotpPassword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AuthMethodJsonTest {
    record Method(String getName, String getDisplayName, boolean isVisible, List<AuthMethodDetails> getDetails) implements AuthMethod {}

    record LoginOnly() implements AuthLoginOnlyDetails {}

    record Totp(int length) implements AuthTotpDetails {}

    record Device(String url, boolean externalBrowserSupport) implements AuthDeviceFlowDetails {}

    record Other() implements AuthMethodDetails {}

    @Test
    void stepsToJsonAndCredentialsBack() {
        Device device = new Device("http://127.0.0.1/device", true);
        AuthMethod std = new Method("std", "Логин", true, List.of(new LoginOnly(), new Totp(6), device, new Other()));
        JsonObject json = AuthMethodJson.toJson(std);
        assertEquals(JsonParser.parseString("{\"name\":\"std\",\"displayName\":\"Логин\",\"visible\":true,\"steps\":["
                + "{\"type\":\"loginOnly\"},{\"type\":\"totp\",\"length\":6},"
                + "{\"type\":\"deviceFlow\",\"url\":\"http://127.0.0.1/device\",\"external\":true},"
                + "{\"type\":\"unknown\",\"class\":\"Other\"}]}"), json);

        JsonArray steps = JsonParser.parseString("[{\"type\":\"loginOnly\"},{\"type\":\"password\",\"value\":\"secret\"},"
                + "{\"type\":\"totp\",\"value\":null}]").getAsJsonArray();
        assertEquals(new AuthChainPassword(List.of(new AuthPlainPassword("secret"), new AuthTotpPassword(""))),
                AuthMethodJson.passwordFromJson(steps));
        assertEquals(new AuthDeviceCodePassword("c0de"),
                AuthMethodJson.passwordFromJson(JsonParser.parseString("[{\"type\":\"deviceFlow\",\"value\":\"c0de\"}]").getAsJsonArray()));
        assertNull(AuthMethodJson.passwordFromJson(JsonParser.parseString("[{\"type\":\"loginOnly\"}]").getAsJsonArray()));
        assertThrows(IllegalArgumentException.class, () -> AuthMethodJson.passwordFromJson(json.getAsJsonArray("steps")));

        // The device-flow step is found by method name and step index, also in a later method of that name.
        List<AuthMethod> methods = List.of(new Method("std", "", true, List.of(new LoginOnly())), std);
        assertSame(device, AuthMethodJson.findDeviceFlowDetails(methods, "std", 2));
        assertThrows(IllegalArgumentException.class, () -> AuthMethodJson.findDeviceFlowDetails(methods, "std", 1));
        assertThrows(IllegalArgumentException.class, () -> AuthMethodJson.findDeviceFlowDetails(methods, "std", 9));
    }
}
