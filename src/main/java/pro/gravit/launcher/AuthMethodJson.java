/*
 * Converts auth methods to JSON for the client and turns submitted step values back into password
 * objects. toJson writes a method's name, display name, visibility and one step object per details
 * entry. passwordFromJson reads an array of steps in that shape, each with a type and an optional
 * value, and builds the matching password. findDeviceFlowDetails looks up a device-flow step by
 * method name and index. The type strings are shared between writing and reading, so a new step
 * type has to be added to both chains.
 */
package pro.gravit.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import pro.gravit.launcher.core.api.method.AuthMethod;
import pro.gravit.launcher.core.api.method.AuthMethodDetails;
import pro.gravit.launcher.core.api.method.AuthMethodPassword;
import pro.gravit.launcher.core.api.method.details.AuthDeviceFlowDetails;
import pro.gravit.launcher.core.api.method.details.AuthLoginOnlyDetails;
import pro.gravit.launcher.core.api.method.details.AuthPasswordDetails;
import pro.gravit.launcher.core.api.method.details.AuthTotpDetails;
import pro.gravit.launcher.core.api.method.details.AuthWebDetails;
import pro.gravit.launcher.core.api.method.password.AuthChainPassword;
import pro.gravit.launcher.core.api.method.password.AuthDeviceCodePassword;
import pro.gravit.launcher.core.api.method.password.AuthOAuthPassword;
import pro.gravit.launcher.core.api.method.password.AuthPlainPassword;
import pro.gravit.launcher.core.api.method.password.AuthTotpPassword;

/** JSON-сериализация шагов входа и разбор учётных данных. */
final class AuthMethodJson {
    private AuthMethodJson() {
    }

    static JsonObject toJson(AuthMethod method) {
        JsonObject json = new JsonObject();
        json.addProperty("name", method.getName());
        json.addProperty("displayName", method.getDisplayName());
        json.addProperty("visible", method.isVisible());
        JsonArray steps = new JsonArray();
        for (AuthMethodDetails details : method.getDetails()) {
            steps.add(detailsToJson(details));
        }
        json.add("steps", steps);
        return json;
    }

    /**
     * Maps each known details subtype to its type tag plus the fields the client needs. Any other
     * subtype gets type unknown with its simple class name, and passwordFromJson rejects that type
     * if it is sent back.
     */
    private static JsonObject detailsToJson(AuthMethodDetails details) {
        JsonObject step = new JsonObject();
        if (details instanceof AuthPasswordDetails) {
            step.addProperty("type", "password");
        } else if (details instanceof AuthLoginOnlyDetails) {
            step.addProperty("type", "loginOnly");
        } else if (details instanceof AuthTotpDetails totp) {
            step.addProperty("type", "totp");
            step.addProperty("length", totp.length());
        } else if (details instanceof AuthWebDetails web) {
            step.addProperty("type", "web");
            step.addProperty("url", web.url());
            step.addProperty("redirectUrl", web.redirectUrl());
            step.addProperty("external", web.externalBrowserSupport());
        } else if (details instanceof AuthDeviceFlowDetails deviceFlow) {
            step.addProperty("type", "deviceFlow");
            step.addProperty("url", deviceFlow.url());
            step.addProperty("external", deviceFlow.externalBrowserSupport());
        } else {
            step.addProperty("type", "unknown");
            step.addProperty("class", details.getClass().getSimpleName());
        }
        return step;
    }

    static AuthMethodPassword passwordFromJson(JsonArray steps) {
        List<AuthMethodPassword> result = new ArrayList<>();
        for (JsonElement element : steps) {
            JsonObject step = element.getAsJsonObject();
            // A step without a type fails here with a NullPointerException, and a non-object
            // element fails at getAsJsonObject.
            String type = step.get("type").getAsString();
            // A missing or JSON null value becomes an empty string, so each secret-bearing step
            // still builds a password without input.
            String value = step.has("value") && !step.get("value").isJsonNull() ? step.get("value").getAsString() : "";
            switch (type) {
                case "password" -> result.add(new AuthPlainPassword(value));
                case "totp" -> result.add(new AuthTotpPassword(value));
                case "web" -> result.add(new AuthOAuthPassword(value));
                case "deviceFlow" -> result.add(new AuthDeviceCodePassword(value));
                // A login-only step carries no secret, so it adds nothing to the result.
                case "loginOnly" -> {}
                default -> throw new IllegalArgumentException("Unknown auth step " + type);
            }
        }
        // For example, an empty array or a lone loginOnly step returns null, a single password
        // step returns the plain password unwrapped, and password plus totp returns a chain of
        // two.
        if (result.isEmpty()) {
            return null;
        }
        return result.size() == 1 ? result.get(0) : new AuthChainPassword(new ArrayList<>(result));
    }

    /**
     * Returns the first method with this name whose step at that index is device-flow details, and
     * checks later same-named methods if it is not. A negative or out-of-range index is skipped
     * rather than thrown. If nothing matches, the exception names the step and the method.
     */
    static AuthDeviceFlowDetails findDeviceFlowDetails(List<AuthMethod> methods, String methodName, int step) {
        for (AuthMethod method : methods) {
            if (method.getName().equals(methodName) && step >= 0 && step < method.getDetails().size()) {
                AuthMethodDetails details = method.getDetails().get(step);
                if (details instanceof AuthDeviceFlowDetails deviceFlowDetails) {
                    return deviceFlowDetails;
                }
            }
        }
        throw new IllegalArgumentException("No device flow step " + step + " in " + methodName);
    }
}
