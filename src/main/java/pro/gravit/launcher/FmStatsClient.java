/*
 * Fetches a player's per-server stats over HTTP by sending a GET to baseUrl plus the URL-encoded
 * name, and parses the JSON array into FmServerStats records. fetch keeps one name and its future
 * as a cache. Repeat calls for that name share the future, and a different name replaces both.
 * Failures are logged and yield an empty list, and they clear the cache only if it still belongs
 * to the failed name, so the next fetch retries. The two-argument fetch filters the shared list by
 * server name.
 */
package pro.gravit.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches exactly one player's future; fetching another name replaces it. The name and its future
 * change together, under the client's lock.
 */
public final class FmStatsClient {
    private static final Logger LOG = LoggerFactory.getLogger(FmStatsClient.class);
    /**
     * Used both as the connect timeout and as the per-request timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(8);

    private final String baseUrl;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .build();
    private volatile String lastUsername;
    private volatile CompletableFuture<List<FmServerStats>> cachedFuture;

    public FmStatsClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Статистика игрока по всем серверам; результат кэшируется по имени игрока.
     */
    public synchronized CompletableFuture<List<FmServerStats>> fetch(String username) {
        // A blank name or base URL returns an already completed empty list, and nothing is cached.
        if (username == null || username.isEmpty() || baseUrl == null || baseUrl.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        CompletableFuture<List<FmServerStats>> existing = cachedFuture;
        // Calling fetch("a") twice returns the same future, even while it is still pending. The
        // sequence fetch("a"), fetch("b"), fetch("a") sends three requests.
        if (existing != null && username.equals(lastUsername)) {
            return existing;
        }
        // Cached before the request is sent, so a failure that clears the cache always comes after.
        CompletableFuture<List<FmServerStats>> result = new CompletableFuture<>();
        lastUsername = username;
        cachedFuture = result;
        // The returned future always completes normally, because request maps every asynchronous
        // error, parse errors included, to an empty list.
        request(username).thenAccept(result::complete);
        return result;
    }

    /**
     * Один сервер по имени (без учёта регистра) или пусто.
     */
    public CompletableFuture<Optional<FmServerStats>> fetch(String username, String server) {
        // Not synchronized itself, since it relies on the synchronized fetch. The first
        // case-insensitive match wins, so "Alpha" matches "alpha". A null server never matches.
        return fetch(username).thenApply(list -> list.stream()
                .filter(s -> s.server() != null && s.server().equalsIgnoreCase(server))
                .findFirst());
    }

    /**
     * Сбросить кэш.
     */
    public synchronized void clearCache() {
        // Both fields are cleared together under the lock, so a reader never sees a name paired
        // with another player's future.
        lastUsername = null;
        cachedFuture = null;
    }

    private CompletableFuture<List<FmServerStats>> request(String username) {
        try {
            // URLEncoder encodes a space as '+', so "a b" becomes "a+b". The name is appended
            // directly, so baseUrl must already end where the name belongs.
            String enc = URLEncoder.encode(username, StandardCharsets.UTF_8);
            HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + enc))
                    .timeout(TIMEOUT)
                    .header("accept", "application/json")
                    .GET()
                    .build();
            return httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .thenApply(resp -> parse(resp.body()))
                    .exceptionally(e -> {
                        LOG.warn("Stats request failed: {}", e.toString());
                        // Clearing lets the next fetch retry instead of returning this cached
                        // empty result. Only this name's entry is cleared, not a newer player's.
                        synchronized (this) {
                            // Comparing with lastUsername leaves the cache alone if a later fetch
                            // for another player has already replaced it.
                            if (username.equals(lastUsername)) clearCache();
                        }
                        return List.of();
                    });
        } catch (RuntimeException e) {
            LOG.warn("Stats request failed: {}", e.toString());
            return CompletableFuture.completedFuture(List.of());
        }
    }

    private static List<FmServerStats> parse(String json) {
        // Removes byte-order-mark characters anywhere in the body and trims whitespace before
        // testing for the opening bracket.
        String stripped = (json == null ? "" : json).replace("\ufeff", "").trim();
        if (!stripped.startsWith("[")) {
            LOG.warn("Stats answer is not a JSON list");
            return List.of();
        }
        List<FmServerStats> out = new ArrayList<>();
        JsonArray arr = new Gson().fromJson(stripped, JsonArray.class);
        for (JsonElement el : arr) {
            // An element that is not an object throws here, and request's exceptionally handler
            // turns the whole response into an empty list.
            JsonObject o = el.getAsJsonObject();
            out.add(new FmServerStats(
                    getString(o, "name"),
                    getString(o, "server"),
                    getString(o, "status"),
                    getString(o, "statusEnd"),
                    getString(o, "playTime"),
                    getString(o, "wipeDate"),
                    getString(o, "lastJoined")
            ));
        }
        return out;
    }

    private static String getString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Missing or null keys become Java null, and numbers come back in their string form.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
