/*
 * Downloads a rules page over HTTP without blocking and turns it into titled sections of typed
 * blocks, each made of alternating bold and plain text runs. load normalizes the URL and requires
 * status 200 and at least one parsed section. It then stores the raw HTML in a cache file named
 * from the normalized URL. On any failure it parses that cached copy instead and flags the result
 * as coming from cache. parse cuts out the documentation body and walks it with one alternating
 * pattern; runs and addRun flatten each block's HTML into text, line breaks and bold spans.
 */
package pro.gravit.launcher.gui.pc;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.gui.JavaFXApplication;

/**
 * Читает правила с сайта (rulesURL) — весь один HTML: заголовки <h2> = секции,
 * абзацы / списки / блоки Docusaurus (:::note) = блоки, <strong> = жирные куски
 * текста. Последняя загруженная страница кэшируется на диске: если сайт
 * недоступен — показываем её, а не заглушку.
 */
public final class PcRules {
    private static final Logger logger = LoggerFactory.getLogger(PcRules.class);
    /**
     * One client is shared by every load call; the 8 s limit covers connecting only, while the
     * per-request timeout below bounds the whole exchange.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /**
     * Exactly one capture group is set per match: 1 heading, 2 and 3 note heading and content, 4
     * quote, 5 list item, 6 paragraph. A note matches at its outer div and consumes its inner
     * paragraphs, so they never show up as separate blocks.
     */
    private static final Pattern BLOCK = Pattern.compile(
        "<h2(?:\\s[^>]*)?>(.*?)</h2>"
            + "|<div[^>]*theme-admonition[^>]*>\\s*<div[^>]*admonitionHeading[^>]*>(.*?)</div>"
            + "\\s*<div[^>]*admonitionContent[^>]*>(.*?)</div>\\s*</div>"
            + "|<blockquote(?:\\s[^>]*)?>(.*?)</blockquote>"
            + "|<li(?:\\s[^>]*)?>(.*?)</li>"
            + "|<p(?:\\s[^>]*)?>(.*?)</p>",
        Pattern.DOTALL | Pattern.CASE_INSENSITIVE
    );
    /**
     * The optional whitespace-then-attributes part keeps tags such as br or blockquote from
     * matching as b.
     */
    private static final Pattern BOLD = Pattern.compile("</?(?:strong|b)(?:\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

    private PcRules() {
    }

    public static CompletableFuture<Rules> load(String url) {
        if (url == null || url.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalStateException("rulesURL is not set"));
        }
        // A malformed URL makes URI.create throw here, synchronously, instead of failing the
        // returned future.
        HttpRequest request = HttpRequest.newBuilder(URI.create(normalize(url)))
            .timeout(Duration.ofSeconds(15))
            .header("User-Agent", "PolitCubes-Launcher")
            .GET()
            .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .thenApply(response -> {
                if (response.statusCode() != 200) {
                    throw new IllegalStateException("HTTP " + response.statusCode());
                }
                // A page with status 200 but without the documentation marker or any h2 parses to
                // nothing and is treated as a failure, so it never replaces a good cached copy.
                List<Section> sections = parse(response.body());
                if (sections.isEmpty()) {
                    throw new IllegalStateException("no sections on the page");
                }
                // The cache is written only after a successful parse; saveCache swallows its own
                // errors, so a write problem cannot push this success into the fallback below.
                saveCache(url, response.body());
                return new Rules(sections, false);
            })
            .exceptionally(e -> {
                // Сайт недоступен или с него пришла не та страница — берём последний кэш.
                logger.warn("Rules: failed to load {}: {}", url, e.toString());
                // exceptionally also receives the exceptions thrown in thenApply, wrapped in
                // CompletionException, so a bad status or an empty page falls back to the cache
                // just like a network error.
                String cached = readCache(url);
                List<Section> sections = cached == null ? List.of() : parse(cached);
                if (sections.isEmpty()) {
                    // The original error is kept as the cause, and the returned future completes
                    // exceptionally.
                    throw new IllegalStateException("rules are unavailable", e);
                }
                return new Rules(sections, true);
            });
    }

    /**
     * Каталог или файл? Путь без расширения в последнем сегменте (и без завершающего
     * слэша) трактуем как каталог и дописываем к нему слэш.
     */
    static String normalize(String url) {
        String trimmed = url.trim();
        int query = trimmed.indexOf('?');
        int fragment = trimmed.indexOf('#');
        int pathEnd = query >= 0 ? query : (fragment >= 0 ? fragment : trimmed.length());
        String path = trimmed.substring(0, pathEnd);
        String tail = path.substring(path.lastIndexOf('/') + 1);
        // A path counts as a directory only if it has a slash after the scheme's double slash, so
        // a bare host is left unchanged.
        boolean directory = !path.endsWith("/")
            && !tail.contains(".") && path.indexOf('/', path.indexOf("//") + 2) >= 0;
        return directory ? path + "/" + trimmed.substring(pathEnd) : trimmed;
    }

    /**
     * Только содержимое документации: без навигации и футера, которые регулярки
     * спутали бы с текстом правил.
     */
    public static List<Section> parse(String html) {
        int start = html.indexOf("theme-doc-markdown");
        if (start < 0) {
            return List.of();
        }
        // The body ends at the first footer after the marker, else at the article's end, else at
        // the end of the page.
        int end = html.indexOf("<footer", start);
        if (end < 0) {
            end = html.indexOf("</article>", start);
        }
        if (end < 0) {
            end = html.length();
        }
        // SVG icons, heading hash-link anchors and attribute-less header elements are removed
        // first, so their text cannot leak into titles or blocks.
        String body = html.substring(start, end)
            .replaceAll("(?s)<svg.*?</svg>", "")
            .replaceAll("(?s)<a[^>]*hash-link[^>]*>.*?</a>", "")
            .replaceAll("(?s)<header>.*?</header>", "");

        List<Section> sections = new ArrayList<>();
        String title = null;
        List<Block> blocks = new ArrayList<>();
        Matcher matcher = BLOCK.matcher(body);
        while (matcher.find()) {
            // Each heading closes the section being collected, whose blocks are copied immutably,
            // and starts a new one; a heading with no blocks still yields a section.
            if (matcher.group(1) != null) {
                if (title != null) {
                    sections.add(new Section(title, List.copyOf(blocks)));
                }
                title = plain(matcher.group(1));
                blocks = new ArrayList<>();
                continue;
            }
            if (title == null) {
                continue; // блоки до первого <h2> пропускаются
            }
            Block block;
            if (matcher.group(2) != null) {
                block = new Block(Kind.NOTE, plain(matcher.group(2)), runs(matcher.group(3)));
            } else if (matcher.group(4) != null) {
                block = new Block(Kind.QUOTE, "", runs(matcher.group(4)));
            } else if (matcher.group(5) != null) {
                block = new Block(Kind.ITEM, "", runs(matcher.group(5)));
            } else {
                block = new Block(Kind.PARAGRAPH, "", runs(matcher.group(6)));
            }
            // Blocks whose text is empty after stripping, such as an empty paragraph, are dropped.
            if (!block.runs().isEmpty()) {
                blocks.add(block);
            }
        }
        // The last section has no following heading to close it, so it is flushed here.
        if (title != null) {
            sections.add(new Section(title, List.copyOf(blocks)));
        }
        return sections;
    }

    /**
     * HTML блока -> куски. Структуру (параграфы, пункты, переносы) собираем из тегов,
     * жирность — отдельным проходом по <strong>/<b>.
     */
    static List<Run> runs(String html) {
        // Пробельные символы схлопываем, как браузер; переносы строк берём только из тегов.
        String structured = html.replaceAll("\\s+", " ")
            .replaceAll("(?i)<li(?:\\s[^>]*)?>\\s*(?:<p(?:\\s[^>]*)?>)?", "\n\u2022  ")
            .replaceAll("(?i)<br\\s*/?>", "\n")
            .replaceAll("(?i)</p>\\s*<p(?:\\s[^>]*)?>|<p(?:\\s[^>]*)?>", "\n");
        // Closing tags such as the list item's end remain in the text here; addRun strips them.
        List<Run> runs = new ArrayList<>();
        Matcher bold = BOLD.matcher(structured);
        int pos = 0;
        boolean current = false;
        while (bold.find()) {
            addRun(runs, structured.substring(pos, bold.start()), current);
            // An opening strong or b tag turns bold on and any closing one turns it off. Example:
            // "a <strong>b</strong> c" gives ("a ", plain), ("b", bold), (" c", plain).
            current = !bold.group().startsWith("</");
            pos = bold.end();
        }
        addRun(runs, structured.substring(pos), current);
        // Only the outer ends are trimmed, removing the newline a leading paragraph tag leaves
        // behind; runs that become empty are then removed.
        if (!runs.isEmpty()) {
            Run first = runs.get(0);
            runs.set(0, new Run(first.text().stripLeading(), first.bold()));
            Run last = runs.get(runs.size() - 1);
            runs.set(runs.size() - 1, new Run(last.text().stripTrailing(), last.bold()));
            runs.removeIf(run -> run.text().isEmpty());
        }
        return runs;
    }

    private static void addRun(List<Run> runs, String raw, boolean bold) {
        // Tags are stripped before entities are decoded, so text written as "&lt;b&gt;" stays
        // visible instead of being removed as a tag.
        String text = decode(raw.replaceAll("<[^>]+>", ""))
            .replace("\u200b", "")
            .replace('\u00a0', ' ')
            .replaceAll(" {2,}", " ")
            .replaceAll(" *\n *", "\n");
        // Skipping empty text lets neighbouring runs of equal weight merge: "<b>x</b><b>y</b>"
        // yields the single bold run "xy".
        if (text.isEmpty()) {
            return;
        }
        if (!runs.isEmpty() && runs.get(runs.size() - 1).bold() == bold) {
            text = runs.remove(runs.size() - 1).text() + text;
        }
        runs.add(new Run(text, bold));
    }

    /** Только текст, без структуры и разметки — для заголовков. */
    private static String plain(String html) {
        // Bold is dropped and line breaks turn into spaces, so a heading with a br reads as one
        // line.
        StringBuilder sb = new StringBuilder();
        for (Run run : runs(html)) {
            sb.append(run.text());
        }
        return sb.toString().replace('\n', ' ').trim();
    }

    private static String decode(String text) {
        // Text without an ampersand cannot hold an entity and is returned unchanged.
        if (text.indexOf('&') < 0) {
            return text;
        }
        Matcher matcher = ENTITY.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String value = switch (entity) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                case "nbsp" -> " ";
                case "mdash" -> "\u2014";
                case "ndash" -> "\u2013";
                case "laquo" -> "\u00ab";
                case "raquo" -> "\u00bb";
                case "hellip" -> "\u2026";
                // An unknown named entity, or a number that does not parse or is not a valid code
                // point, is kept verbatim; NumberFormatException is a subclass of
                // IllegalArgumentException, so both cases land in the catch.
                default -> {
                    try {
                        if (entity.startsWith("#x")) {
                            yield new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                        }
                        if (entity.startsWith("#")) {
                            yield new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                    yield matcher.group();
                }
            };
            // Quoting is needed because a decoded "$" (from "&#36;") would otherwise be read as a
            // group reference. Example: "&#x41;" decodes to "A".
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String cacheName(String url) {
        // The name hashes the normalized URL, so "…/rules" and "…/rules/" share one cache file.
        return "politcubes-rules-" + Integer.toHexString(normalize(url).hashCode()) + ".html";
    }

    private static void saveCache(String url, String html) {
        try {
            // Without a data directory nothing is cached; any error is logged at debug level and
            // ignored.
            if (JavaFXApplication.getDataDir() == null) {
                return;
            }
            Files.writeString(JavaFXApplication.getDataDir().resolve(cacheName(url)), html, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            logger.debug("Rules: cache write failed", e);
        }
    }

    /**
     * Returns null when there is no data directory, no file, or a read error; load treats that as
     * having no sections.
     */
    private static String readCache(String url) {
        try {
            if (JavaFXApplication.getDataDir() == null) {
                return null;
            }
            Path path = JavaFXApplication.getDataDir().resolve(cacheName(url));
            return Files.isRegularFile(path) ? Files.readString(path, StandardCharsets.UTF_8) : null;
        } catch (Throwable e) {
            logger.debug("Rules: cache read failed", e);
            return null;
        }
    }

    /**
     * title is non-empty only for NOTE blocks; the other kinds get "".
     */
    public record Block(Kind kind, String title, List<Run> runs) {
    }

    public enum Kind { PARAGRAPH, NOTE, QUOTE, ITEM }

    /**
     * fromCache is true when the sections came from the disk copy after a failed download.
     */
    public record Rules(List<Section> sections, boolean fromCache) {
    }

    /**
     * Within one block, consecutive runs always differ in bold, because addRun merges equal
     * neighbours.
     */
    public record Run(String text, boolean bold) {
    }

    public record Section(String title, List<Block> blocks) {
    }
}
