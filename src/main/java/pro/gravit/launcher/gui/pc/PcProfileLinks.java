/*
 * Reads link and wiki-tile settings from a client profile's properties and falls back to defaults
 * when a property is absent. property() is the one reader: it trims values and turns a missing
 * profile, a missing, blank or throwing lookup into null, so url() and wikiTiles() choose their
 * fallback with a single null check.
 */
package pro.gravit.launcher.gui.pc;

import java.util.ArrayList;
import java.util.List;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.core.api.features.ProfileFeatureAPI;

public final class PcProfileLinks {
    public static final String THEME = "pc.theme";
    public static final String SUPPORT = "support";
    public static final String TELEGRAM = "telegram";
    public static final String VK = "vk";
    public static final String RULES = "rules";
    public static final String MAP = "map";
    /**
     * Tile ids used when the profile has no "pc.wiki.tiles" property.
     */
    public static final List<String> DEFAULT_WIKI_TILES =
        List.of("start", "towny", "economy", "mods", "commands", "faq");

    public record WikiTile(String id, String title, String text, String url) {
    }

    private PcProfileLinks() {
    }

    /** Reads a trimmed profile property; null when absent, blank or unreadable. */
    public static String property(ProfileFeatureAPI.ClientProfile profile, String name) {
        if (profile == null) return null;
        String value;
        try {
            value = profile.getProperty(name);
        } catch (RuntimeException ignored) {
            return null;
        }
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Looks up "pc.url." + key, so key "rules" reads "pc.url.rules".
     */
    public static String url(ProfileFeatureAPI.ClientProfile profile,
                             String key, String fallback) {
        String value = property(profile, "pc.url." + key);
        return value != null ? value : fallback;
    }

    public static String url(JavaFXApplication context, String key, String fallback) {
        // Uses the profile that profilesService currently returns, which may be null; property()
        // then yields null and the fallback wins.
        return url(context.profilesService.getProfile(), key, fallback);
    }

    public static List<WikiTile> wikiTiles(JavaFXApplication context,
                                            ProfileFeatureAPI.ClientProfile profile) {
        String configured = property(profile, "pc.wiki.tiles");
        List<String> ids = new ArrayList<>();
        if (configured == null) {
            ids.addAll(DEFAULT_WIKI_TILES);
        } else {
            // Blank entries and repeats are dropped with order kept: " a, b,,a" gives [a, b].
            for (String raw : configured.split(",")) {
                String id = raw.trim();
                if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
            }
        }

        List<WikiTile> tiles = new ArrayList<>(ids.size());
        for (String id : ids) {
            String prefix = "pc.wiki." + id;
            String title = property(profile, prefix + ".title");
            if (title == null) {
                // With no translation either, the title is the id itself.
                title = context.getTranslation("runtime.pc.wiki." + id + ".title", id);
            }
            String text = property(profile, prefix + ".text");
            if (text == null) {
                text = context.getTranslation("runtime.pc.wiki." + id + ".text", "");
            }
            // The tile's link sits under the bare prefix "pc.wiki.<id>", next to its ".title" and
            // ".text" keys.
            String itemUrl = property(profile, prefix);
            if (itemUrl == null) itemUrl = context.links.wiki;
            tiles.add(new WikiTile(id, title, text, itemUrl));
        }
        return tiles;
    }
}
