// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.websockets;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import pro.gravit.launcher.base.events.request.AuthRequestEvent;
import pro.gravit.launcher.base.events.request.ExitRequestEvent;
import pro.gravit.launcher.base.events.request.GetAvailabilityAuthRequestEvent;
import pro.gravit.launcher.base.events.request.ProfilesRequestEvent;
import pro.gravit.launcher.base.events.request.UpdateListRequestEvent;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestService;
import pro.gravit.launcher.base.request.WebSocketEvent;
import pro.gravit.launcher.base.request.auth.AuthRequest;
import pro.gravit.launcher.base.request.auth.GetAvailabilityAuthRequest;
import pro.gravit.launcher.base.request.auth.details.AuthDeviceFlowDetails;
import pro.gravit.launcher.base.request.auth.details.AuthLoginOnlyDetails;
import pro.gravit.launcher.base.request.auth.details.AuthPasswordDetails;
import pro.gravit.launcher.base.request.auth.details.AuthTotpDetails;
import pro.gravit.launcher.base.request.auth.details.AuthWebDetails;
import pro.gravit.launcher.base.request.update.ProfilesRequest;
import pro.gravit.launcher.base.request.update.UpdateListRequest;
import pro.gravit.launcher.core.api.method.password.AuthChainPassword;
import pro.gravit.launcher.core.api.method.password.AuthDeviceCodePassword;
import pro.gravit.launcher.core.api.method.password.AuthOAuthPassword;
import pro.gravit.launcher.core.api.method.password.AuthPlainPassword;
import pro.gravit.launcher.core.api.method.password.AuthTotpPassword;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): the JSON side of the link. The "type" of each frame maps to a class through the
 * registries: {@link #requests} and {@link #results} for whole frames, {@link #details} and
 * {@link #passwords} for the typed objects inside them.
 */
public abstract class ClientWebSocketService extends ClientJSONPoint {
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final TypeRegistry<Request<?>> requests = new TypeRegistry(Request.class);
    public static final TypeRegistry<WebSocketEvent> results = new TypeRegistry<>(WebSocketEvent.class);
    public static final TypeRegistry<GetAvailabilityAuthRequestEvent.AuthAvailabilityDetails> details =
            new TypeRegistry<>(GetAvailabilityAuthRequestEvent.AuthAvailabilityDetails.class);
    public static final TypeRegistry<AuthRequest.AuthPasswordInterface> passwords =
            new TypeRegistry<>(AuthRequest.AuthPasswordInterface.class);
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(details)
            .registerTypeAdapterFactory(passwords)
            .create();

    static {
        requests.register("getAvailabilityAuth", GetAvailabilityAuthRequest.class);
        requests.register("auth", AuthRequest.class);
        requests.register("profiles", ProfilesRequest.class);
        requests.register("updateList", UpdateListRequest.class);
        results.register("getAvailabilityAuth", GetAvailabilityAuthRequestEvent.class);
        results.register("auth", AuthRequestEvent.class);
        results.register("profiles", ProfilesRequestEvent.class);
        results.register("updateList", UpdateListRequestEvent.class);
        results.register("exit", ExitRequestEvent.class);
        details.register("password", AuthPasswordDetails.class);
        details.register("loginonly", AuthLoginOnlyDetails.class);
        details.register("totp", AuthTotpDetails.class);
        details.register("web", AuthWebDetails.class);
        details.register("deviceflow", AuthDeviceFlowDetails.class);
        passwords.register("plain", AuthPlainPassword.class);
        passwords.register("totp", AuthTotpPassword.class);
        passwords.register("oauth", AuthOAuthPassword.class);
        passwords.register("deviceCode", AuthDeviceCodePassword.class);
        passwords.register("chain", AuthChainPassword.class);
    }

    /** Runs after the link ends; the runtime may wrap it. */
    public volatile OnCloseCallback onCloseCallback;
    protected final List<RequestService.EventHandler> eventHandlers = new CopyOnWriteArrayList<>();

    protected ClientWebSocketService(URI uri) {
        super(uri);
    }

    public void registerEventHandler(RequestService.EventHandler handler) {
        eventHandlers.add(handler);
    }

    @FunctionalInterface
    public interface OnCloseCallback {
        void onClose(int code, String reason, boolean local);
    }

    /**
     * Names classes of one base type for the wire. As a Gson factory it writes the registered name
     * into "type" and reads an object back as the class its "type" names.
     */
    public static final class TypeRegistry<T> implements TypeAdapterFactory {
        private final Class<T> base;
        private final Map<String, Class<? extends T>> byName = new ConcurrentHashMap<>();
        private final Map<Class<?>, String> byClass = new ConcurrentHashMap<>();

        public TypeRegistry(Class<T> base) {
            this.base = base;
        }

        public void register(String name, Class<? extends T> type) {
            byName.put(name, type);
            byClass.put(type, name);
        }

        public Class<? extends T> get(String name) {
            return name == null ? null : byName.get(name);
        }

        @Override
        public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
            if (!base.isAssignableFrom(type.getRawType())) return null;
            TypeAdapterFactory self = this;
            TypeAdapter<JsonElement> trees = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<>() {
                @Override
                @SuppressWarnings("unchecked")
                public void write(JsonWriter out, R value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    TypeAdapter<Object> delegate = (TypeAdapter<Object>) gson.getDelegateAdapter(self, TypeToken.get(value.getClass()));
                    JsonElement tree = delegate.toJsonTree(value);
                    String name = byClass.get(value.getClass());
                    if (name != null && tree.isJsonObject()) tree.getAsJsonObject().addProperty("type", name);
                    trees.write(out, tree);
                }

                @Override
                @SuppressWarnings("unchecked")
                public R read(JsonReader in) throws IOException {
                    JsonElement tree = trees.read(in);
                    if (tree == null || tree.isJsonNull()) return null;
                    Class<?> target = type.getRawType();
                    if (tree.isJsonObject() && tree.getAsJsonObject().has("type")) {
                        String name = tree.getAsJsonObject().get("type").getAsString();
                        Class<?> named = byName.get(name);
                        if (named == null && (target.isInterface() || java.lang.reflect.Modifier.isAbstract(target.getModifiers())))
                            throw new JsonParseException("Unknown " + base.getSimpleName() + " type " + name);
                        if (named != null && target.isAssignableFrom(named)) target = named;
                    }
                    return (R) gson.getDelegateAdapter(self, TypeToken.get(target)).fromJsonTree(tree);
                }
            };
        }
    }
}
