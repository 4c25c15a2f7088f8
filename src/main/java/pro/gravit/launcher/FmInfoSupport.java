/*
 * Sends fmInfo requests through the launcher's websocket request layer and turns the typed
 * responses into Gson JSON trees. registerTypes must run before getInfo or getFull, so that the
 * request and result classes are bound to the "fmInfo" key. Both query methods make the send call
 * under one shared lock, so two callers never run it at the same time. getInfo picks which
 * response fields to emit from its argument, and getFull turns one news body into blocks of styled
 * text runs.
 */
package pro.gravit.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import pro.gravit.launcher.base.request.websockets.ClientWebSocketService;

/**
 * Запросы fmInfo к серверу лаунчера и перевод ответов в JSON.
 */
final class FmInfoSupport {
    static final String INFO_TYPE = "fmInfo";
    /**
     * Shared by getInfo and getFull, so their sends never overlap.
     */
    private static final Object LOCK = new Object();

    private FmInfoSupport() {
    }

    static void registerTypes() {
        // The request and its result are registered under the same "fmInfo" key.
        ClientWebSocketService.requests.register(INFO_TYPE, fInEMiNemlwUN2.class);
        ClientWebSocketService.results.register(INFO_TYPE, fINEMiNedUH5b2.class);
    }

    /**
     * {@code what} — "all" / "states" / "news" / "reminders" / "sizes";
     * любое другое значение возвращает ссылки (links).
     */
    static JsonElement getInfo(String what) {
        fInEMiNemlwUN2 request = new fInEMiNemlwUN2();
        request.what = what;
        fINEMiNedUH5b2 r;
        synchronized (LOCK) {
            r = FiNEmINeZ6sC3Z.FiNEmiNeyCxJDA(request);
        }
        // A null argument throws NullPointerException here, after the request has already been
        // sent.
        return switch (what) {
            case "all" -> {
                JsonObject all = new JsonObject();
                // JsonObject.add stores a null value as JSON null, so a missing "news" appears as
                // null. Reminders, sizes and links appear as empty containers instead. Prints,
                // notices, backup, states, theme, looks and window are left out entirely when
                // null.
                all.add("news", r.news == null ? null : newsToJson(r.news));
                if (r.newsError != null) all.addProperty("newsError", r.newsError);
                JsonArray reminders = new JsonArray();
                if (r.reminders != null) for (FIneMiNEoMzg7A reminder : r.reminders) reminders.add(reminderToJson(reminder));
                all.add("reminders", reminders);
                JsonObject sizes = new JsonObject();
                if (r.sizes != null) r.sizes.forEach(sizes::addProperty);
                all.add("sizes", sizes);
                JsonObject links = new JsonObject();
                if (r.links != null) r.links.forEach(links::addProperty);
                all.add("links", links);
                if (r.prints != null) {
                    JsonObject prints = new JsonObject();
                    r.prints.forEach(prints::addProperty);
                    all.add("prints", prints);
                }
                if (r.notices != null) {
                    // Notices are converted with the Gson instance reached through static fields,
                    // not field by field.
                    all.add("notices", FinEmiNe02sAZz.FinEMINEi0vbrr.FinEMINEMhXSt5.toJsonTree(r.notices));
                }
                if (r.backup != null) all.add("backup", r.backup);
                if (r.states != null) all.add("states", mapToJson(r.states));
                if (r.theme != null) all.add("theme", r.theme);
                if (r.looks != null) all.add("looks", r.looks);
                if (r.window != null) all.add("window", r.window);
                yield all;
            }
            // Callers must handle different shapes for missing data: "states" gives JSON null,
            // while "news" gives an empty array.
            case "states" -> r.states == null ? JsonNull.INSTANCE : mapToJson(r.states);
            case "news" -> r.news == null ? new JsonArray() : newsToJson(r.news);
            case "reminders" -> {
                JsonArray ra = new JsonArray();
                if (r.reminders != null) for (FIneMiNEoMzg7A reminder : r.reminders) ra.add(reminderToJson(reminder));
                yield ra;
            }
            case "sizes" -> {
                JsonObject o = new JsonObject();
                if (r.sizes != null) r.sizes.forEach(o::addProperty);
                yield o;
            }
            // Any other value, including "links" or an unknown word such as "foo", returns the
            // links map.
            default -> {
                JsonObject o = new JsonObject();
                if (r.links != null) r.links.forEach(o::addProperty);
                yield o;
            }
        };
    }

    private static JsonObject mapToJson(Map<String, String> map) {
        JsonObject o = new JsonObject();
        map.forEach(o::addProperty);
        return o;
    }

    /**
     * Полный текст новости по id: блоки ("k") с фрагментами текста ("runs").
     */
    static JsonArray getFull(String id) {
        fInEMiNemlwUN2 request = new fInEMiNemlwUN2();
        request.what = "full";
        request.id = id;
        fINEMiNedUH5b2 r;
        synchronized (LOCK) {
            r = FiNEmINeZ6sC3Z.FiNEmiNeyCxJDA(request);
        }
        JsonArray out = new JsonArray();
        // With no full content the result is an empty array, never null.
        if (r.full == null) return out;
        for (FINeMinEl5UakB b : r.full) {
            JsonObject blk = new JsonObject();
            blk.addProperty("k", b.k);
            JsonArray runs = new JsonArray();
            if (b.runs != null) for (FinemiNegpQMYG s : b.runs) {
                JsonObject run = new JsonObject();
                run.addProperty("t", s.t);
                // Style flags are written only when true. A plain run is just {"t":...}, and a
                // bold link is {"t":...,"b":true,"href":...}.
                if (s.b) run.addProperty("b", true);
                if (s.i) run.addProperty("i", true);
                if (s.u) run.addProperty("u", true);
                if (s.href != null) run.addProperty("href", s.href);
                runs.add(run);
            }
            blk.add("runs", runs);
            out.add(blk);
        }
        return out;
    }

    /**
     * Every field is written even when null, because addProperty with a null string stores JSON
     * null. The key set is therefore always the same six names.
     */
    private static JsonArray newsToJson(List<FmNews> list) {
        JsonArray a = new JsonArray();
        for (FmNews n : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("title", n.title);
            o.addProperty("text", n.text);
            o.addProperty("date", n.date);
            o.addProperty("url", n.url);
            o.addProperty("server", n.server);
            a.add(o);
        }
        return a;
    }

    private static JsonObject reminderToJson(FIneMiNEoMzg7A r) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", r.kind);
        o.addProperty("title", r.title);
        o.addProperty("text", r.text);
        o.addProperty("button", r.button);
        o.addProperty("url", r.url);
        return o;
    }
}
