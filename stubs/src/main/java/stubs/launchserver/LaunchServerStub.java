// Stand-in for the game's LaunchServer: answers the launcher runtime on loopback
// (WebSocket /api and HTTP on one port) from the data folder stubs/launchserver-data/.
package stubs.launchserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Answers the launcher runtime's WebSocket requests and HTTP downloads on one loopback port,
 * rereading profiles, update files, stats and device codes from the data folder on each request,
 * while sessions and issued tokens live only in memory, so a restart signs everyone out. Unlike
 * the real LaunchServer, which answers from its configured auth providers and profiles, this one
 * offers one fixed login method and adds its own register and kick HTTP endpoints for tests.
 */
public final class LaunchServerStub {
    static final String WRONG_LOGIN = "Неверный логин или пароль";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Path dataDir;
    private final Accounts accounts;
    /** Open connections by WebSocket session id. */
    private final Map<String, WsContext> connections = new ConcurrentHashMap<>();
    /** Logged-in username by WebSocket session id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Accounts by the OAuth access token their last auth got; an "oauth" password signs in with it. */
    private final Map<String, Accounts.Account> tokens = new ConcurrentHashMap<>();
    /** HTTP base (scheme, host, port) each connection reached us by, from its Host header. */
    private final Map<String, String> httpBases = new ConcurrentHashMap<>();
    private Javalin app;
    private int port;

    public LaunchServerStub(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.accounts = new Accounts(dataDir.resolve("accounts.json"));
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting("launchserver.port", "LAUNCHSERVER_PORT", "9274"));
        Path data = Path.of(setting("launchserver.data", "LAUNCHSERVER_DATA", "stubs/launchserver-data"));
        LaunchServerStub server = new LaunchServerStub(data);
        server.start(port);
        System.out.println("LaunchServer stand-in: ws://127.0.0.1:" + server.port() + "/api, http://127.0.0.1:"
                + server.port() + " (data " + data.toAbsolutePath().normalize() + ")");
    }

    static String setting(String property, String env, String def) {
        String v = System.getProperty(property);
        if (v == null || v.isBlank()) v = System.getenv(env);
        return v == null || v.isBlank() ? def : v.trim();
    }

    /** Starts on 127.0.0.1; port 0 picks a free one (see {@link #port()}). */
    public LaunchServerStub start(int port) {
        app = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            // The launcher keeps its socket open without pings while the player sits on a scene.
            cfg.jetty.modifyWebSocketServletFactory(f -> f.setIdleTimeout(Duration.ofDays(1)));
        });
        app.ws("/api", ws -> {
            ws.onConnect(ctx -> {
                connections.put(ctx.sessionId(), ctx);
                String host = ctx.header("Host");
                httpBases.put(ctx.sessionId(), "http://" + (host != null ? host : "127.0.0.1:" + this.port));
            });
            ws.onMessage(ctx -> onMessage(ctx, ctx.message()));
            ws.onClose(ctx -> forget(ctx.sessionId()));
            ws.onError(ctx -> forget(ctx.sessionId()));
        });
        app.get("/files/{dir}/<path>", this::serveFile);
        app.post("/webapi/register", this::register);
        app.post("/webapi/kick", this::kick);
        app.start("127.0.0.1", port);
        this.port = app.port();
        return this;
    }

    public int port() {
        return port;
    }

    public void stop() {
        if (app != null) app.stop();
    }

    private void forget(String id) {
        connections.remove(id);
        sessions.remove(id);
        httpBases.remove(id);
    }

    // ---- WebSocket requests ----

    private void onMessage(WsContext ctx, String text) {
        JsonObject req;
        try {
            req = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            ctx.send(GSON.toJson(error(null, "Bad request: " + e.getMessage())));
            return;
        }
        String type = str(req, "type");
        String requestUUID = str(req, "requestUUID");
        JsonObject reply;
        try {
            reply = switch (type == null ? "" : type) {
                case "getAvailabilityAuth" -> availability();
                case "auth" -> auth(ctx.sessionId(), req);
                case "profiles" -> profiles();
                case "updateList" -> updateList(ctx.sessionId(), str(req, "dirName"));
                case "exit" -> exit(ctx.sessionId());
                case "fmStats" -> fmStats(ctx.sessionId());
                case "fmDevicePoll" -> fmDevicePoll(str(req, "deviceCode"));
                default -> throw new RequestError("Unknown request type: " + type);
            };
        } catch (RequestError e) {
            reply = error(requestUUID, e.getMessage());
        } catch (IOException | RuntimeException e) {
            reply = error(requestUUID, e.toString());
        }
        if (!reply.has("type")) reply.addProperty("type", type);
        if (requestUUID != null) reply.addProperty("requestUUID", requestUUID);
        ctx.send(GSON.toJson(reply));
    }

    private static JsonObject error(String requestUUID, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "error");
        if (requestUUID != null) o.addProperty("requestUUID", requestUUID);
        o.addProperty("error", message);
        return o;
    }

    /** One method "std": a password step, after a login-only step when launchserver.loginFirst is set. */
    private JsonObject availability() {
        // The real LaunchServer lists the auth methods named in its configuration; here the list
        // is always the single method std, with a login-only step ahead of the password step only
        // when the loginFirst setting is true.
        JsonArray detailList = new JsonArray();
        if (Boolean.parseBoolean(setting("launchserver.loginFirst", "LAUNCHSERVER_LOGIN_FIRST", "false"))) {
            JsonObject loginOnly = new JsonObject();
            loginOnly.addProperty("type", "loginonly");
            detailList.add(loginOnly);
        }
        JsonObject details = new JsonObject();
        details.addProperty("type", "password");
        detailList.add(details);
        JsonObject std = new JsonObject();
        std.addProperty("name", "std");
        std.addProperty("displayName", "Логин и пароль");
        std.addProperty("visible", true);
        std.add("details", detailList);
        JsonArray list = new JsonArray();
        list.add(std);
        JsonObject o = new JsonObject();
        o.add("list", list);
        o.addProperty("features", 0);
        return o;
    }

    private JsonObject auth(String sessionId, JsonObject req) throws IOException {
        String login = str(req, "login");
        JsonObject pw = req.has("password") && req.get("password").isJsonObject() ? req.getAsJsonObject("password") : null;
        String password = pw != null && "plain".equals(str(pw, "type")) ? str(pw, "password") : null;
        String token = pw != null && "oauth".equals(str(pw, "type")) ? str(pw, "accessToken") : null;
        Accounts.Account acc = token != null ? tokens.get(token)
                : login == null || password == null ? null : accounts.check(login, password);
        if (acc == null) throw new RequestError(WRONG_LOGIN);
        sessions.put(sessionId, acc.username);
        JsonObject profile = new JsonObject();
        profile.addProperty("uuid", acc.uuid);
        profile.addProperty("username", acc.username);
        String access = UUID.randomUUID().toString();
        tokens.put(access, acc);
        JsonObject oauth = new JsonObject();
        oauth.addProperty("accessToken", access);
        oauth.addProperty("refreshToken", UUID.randomUUID().toString());
        oauth.addProperty("expire", 3600);
        JsonObject o = new JsonObject();
        o.add("playerProfile", profile);
        o.addProperty("accessToken", access);
        o.add("oauth", oauth);
        o.addProperty("session", sessionId);
        o.add("permissions", new JsonObject());
        return o;
    }

    /** Profile JSON files, sorted by sortIndex; the stand-in's own key "listedFiles" is not sent. */
    private List<JsonObject> readProfiles() throws IOException {
        List<JsonObject> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(dataDir.resolve("profiles"))) {
            for (Path p : s.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                out.add(JsonParser.parseString(Files.readString(p)).getAsJsonObject());
            }
        }
        out.sort(Comparator.comparingInt(p -> p.has("sortIndex") ? p.get("sortIndex").getAsInt() : 0));
        return out;
    }

    private JsonObject profiles() throws IOException {
        JsonArray list = new JsonArray();
        for (JsonObject p : readProfiles()) {
            p.remove("listedFiles");
            list.add(p);
        }
        JsonObject o = new JsonObject();
        o.add("profiles", list);
        return o;
    }

    private JsonObject updateList(String sessionId, String dirName) throws IOException {
        JsonObject profile = null;
        for (JsonObject p : readProfiles()) {
            if (dirName != null && dirName.equals(str(p, "dir"))) profile = p;
        }
        if (profile == null) throw new RequestError("Unknown profile directory: " + dirName);
        Path root = dataDir.resolve("files").resolve(dirName);
        JsonArray files = new JsonArray();
        List<String> present = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> s = Files.walk(root)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().toList()) {
                    String rel = root.relativize(f).toString().replace('\\', '/');
                    present.add(rel);
                    JsonObject e = new JsonObject();
                    e.addProperty("path", rel);
                    e.addProperty("size", Files.size(f));
                    e.addProperty("sha1", sha1(f));
                    files.add(e);
                }
            }
        }
        // Entries the profile declares that are not on disk: downloading them answers 404.
        if (profile.has("listedFiles")) {
            for (JsonElement e : profile.getAsJsonArray("listedFiles")) {
                if (!present.contains(str(e.getAsJsonObject(), "path"))) files.add(e);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("dirName", dirName);
        o.addProperty("url", httpBases.getOrDefault(sessionId, "http://127.0.0.1:" + port) + "/files/" + dirName + "/");
        o.add("files", files);
        return o;
    }

    private JsonObject exit(String sessionId) {
        sessions.remove(sessionId);
        JsonObject o = new JsonObject();
        o.addProperty("reason", "CLIENT");
        return o;
    }

    /** The signed-in account's entry for each profile; its values from stats.json (by username, then profile title). */
    private JsonObject fmStats(String sessionId) throws IOException {
        String username = sessions.get(sessionId);
        if (username == null) throw new RequestError("Войдите в аккаунт");
        JsonObject stats = JsonParser.parseString(Files.readString(dataDir.resolve("stats.json"))).getAsJsonObject();
        JsonObject byProfile = stats.has(username) ? stats.getAsJsonObject(username) : new JsonObject();
        JsonArray servers = new JsonArray();
        for (JsonObject p : readProfiles()) {
            String title = str(p, "title");
            JsonObject e = byProfile.has(title) ? byProfile.getAsJsonObject(title) : new JsonObject();
            e.addProperty("name", username);
            e.addProperty("server", title);
            servers.add(e);
        }
        JsonObject o = new JsonObject();
        o.add("servers", servers);
        return o;
    }

    /** Status and poll interval of a device code from devices.json. */
    private JsonObject fmDevicePoll(String deviceCode) throws IOException {
        JsonObject devices = JsonParser.parseString(Files.readString(dataDir.resolve("devices.json"))).getAsJsonObject();
        if (deviceCode == null || !devices.has(deviceCode)) throw new RequestError("Неизвестный код устройства: " + deviceCode);
        return devices.getAsJsonObject(deviceCode);
    }

    // ---- HTTP ----

    private void serveFile(Context ctx) throws IOException {
        Path root = dataDir.resolve("files").toAbsolutePath().normalize();
        Path f = root.resolve(ctx.pathParam("dir")).resolve(ctx.pathParam("path")).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            ctx.status(404).result("Not found");
            return;
        }
        ctx.contentType("application/octet-stream");
        InputStream in = Files.newInputStream(f);
        ctx.result(in);
    }

    private void register(Context ctx) throws IOException {
        String username;
        String password;
        try {
            JsonObject body = JsonParser.parseString(ctx.body()).getAsJsonObject();
            username = str(body, "username");
            password = str(body, "password");
        } catch (RuntimeException e) {
            message(ctx, 400, "Неверный запрос");
            return;
        }
        if (username == null || username.isBlank() || password == null || password.isEmpty()) {
            message(ctx, 400, "Укажите логин и пароль");
            return;
        }
        Accounts.Account acc = accounts.add(username.trim(), password);
        if (acc == null) {
            message(ctx, 409, "Логин уже занят");
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("username", acc.username);
        o.addProperty("uuid", acc.uuid);
        ctx.status(201).contentType("application/json").result(GSON.toJson(o));
    }

    /** Test hook: logs the user out from the server side (pushes an exit event to their connections). */
    private void kick(Context ctx) {
        String username = ctx.queryParam("username");
        int kicked = 0;
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (!e.getValue().equalsIgnoreCase(String.valueOf(username))) continue;
            sessions.remove(e.getKey());
            WsContext ws = connections.get(e.getKey());
            if (ws != null) {
                ws.send("{\"type\":\"exit\",\"reason\":\"SERVER\"}");
                kicked++;
            }
        }
        ctx.contentType("application/json").result("{\"kicked\":" + kicked + "}");
    }

    private static void message(Context ctx, int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        ctx.status(status).contentType("application/json").result(GSON.toJson(o));
    }

    // ---- helpers ----

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String sha1(Path f) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class RequestError extends RuntimeException {
        RequestError(String message) {
            super(message);
        }
    }
}
