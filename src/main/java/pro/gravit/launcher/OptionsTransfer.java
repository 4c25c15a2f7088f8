/*
 * Copies chosen groups of settings from one game directory's options.txt into another's,
 * converting key binds, language codes and graphics values when the two version strings differ.
 * transfer reads both files, builds an ordered map of changes for the selected categories, asks
 * FiNEMinEYUnCof.FiNEmiNeyCxJDA for an undo record, then merges the changes into the target lines,
 * writes them through a temporary file and copies side files. Across differing versions most
 * options are copied only when the target already has that key, while identical version strings
 * also allow the extra lists, side files and mod configs. readOptionLines keeps unnamed lines so
 * the rewrite preserves layout and order.
 */
package pro.gravit.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// Transfers Minecraft options (key bindings, mouse, video, sound, chat, language, mod configs)
/// between Minecraft installations, reconciling key-name formats across versions.
final class OptionsTransfer {
    /**
     * Category names that transfer looks up in its categories set; any other name in that set has
     * no effect.
     */
    static final List<String> CATEGORIES = List.of("binds", "mouse", "video", "sound", "chat", "lang", "mods");

    /**
     * Primary lists are copied across versions when the target file already has the key; the
     * matching _EXTRA lists are copied only when both version strings are equal.
     */
    private static final List<String> MOUSE_OPTIONS = List.of("mouseSensitivity", "invertYMouse");
    private static final List<String> MOUSE_OPTIONS_EXTRA = List.of("mouseWheelSensitivity", "rawMouseInput", "discrete_mouse_scroll", "touchscreen");
    /**
     * Copied whole only for equal versions; across versions the first eleven names are copied by
     * key presence, and the last five go through the fancy, ao and cloud conversions in transfer.
     */
    private static final List<String> VIDEO_OPTIONS = List.of(
            "fov",
            "gamma",
            "renderDistance",
            "maxFps",
            "enableVsync",
            "guiScale",
            "bobView",
            "fullscreen",
            "particles",
            "mipmapLevels",
            "entityShadows",
            "fancyGraphics",
            "graphicsMode",
            "ao",
            "clouds",
            "renderClouds"
    );
    /**
     * Never copied across versions, since copyOptions-style presence checks are not applied to
     * this list.
     */
    private static final List<String> VIDEO_OPTIONS_EXTRA = List.of(
            "biomeBlendRadius",
            "simulationDistance",
            "entityDistanceScaling",
            "fovEffectScale",
            "screenEffectScale",
            "darknessEffectScale",
            "glintSpeed",
            "glintStrength",
            "prioritizeChunkUpdates",
            "advancedOpengl",
            "fboEnable",
            "anaglyph3d",
            "useVbo",
            "saturation",
            "showSubtitles",
            "attackIndicator",
            "chunkUpdates",
            "forceUnicodeFont",
            "reducedDebugInfo",
            "useNativeTransport",
            "overrideWidth",
            "overrideHeight",
            "fullscreenResolution",
            "showAutosaveIndicator",
            "hideLightningFlashes");
    /**
     * Handled exactly like the mouse lists, through copyOptions.
     */
    private static final List<String> CHAT_OPTIONS = List.of(
            "chatVisibility",
            "chatColors",
            "chatLinks",
            "chatLinksPrompt",
            "chatOpacity",
            "chatScale",
            "chatWidth",
            "chatHeightFocused",
            "chatHeightUnfocused");
    private static final List<String> CHAT_OPTIONS_EXTRA = List.of(
            "textBackgroundOpacity",
            "chatLineSpacing",
            "chatDelay",
            "narrator",
            "backgroundForChatOnly",
            "hideMatchedNames",
            "onlyShowSecureChat",
            "showTimestamps");
    /**
     * Relative path patterns for mod configs, searched under the source directory only when "mods"
     * is chosen and both versions are equal; modProfileExtras are appended after these.
     */
    private static final List<String> MOD_CONFIG_FILES = List.of(
            "config/sodium*-options.json",
            "config/embeddium*-options.json",
            "config/rubidium*-options.json",
            "config/oculus.properties",
            "config/iris.properties",
            "config/angelica-options.json",
            "config/xaero*.txt",
            "journeymap/config/**",
            "shaderpacks/*.txt",
            "config/jei/*.ini",
            "config/NEI/client.cfg",
            "saves/NEI/global/bookmarks.ini",
            "saves/NEI/global/favorites.ini");

    /**
     * Holds static helpers only and is never instantiated.
     */
    private OptionsTransfer() {
    }

    /// Parses a version string into its (major, minor, patch) components.
    static int[] parseVersion(String version) {
        int[] parts = new int[3];
        // Runs of non-digits separate the tokens, and empty tokens are skipped, so "fabric-1.20"
        // gives [1, 20, 0]; missing parts stay 0, and null or a digitless string gives [0, 0, 0].
        String[] tokens = (version == null ? "" : version).split("[^0-9]+");
        int i = 0;
        for (int t = 0; t < tokens.length && i < 3; t++) {
            if (!tokens[t].isEmpty()) {
                parts[i++] = Integer.parseInt(tokens[t]);
            }
        }
        return parts;
    }

    /// @return true if this parsed version is below the 1.13 key-name generation
    static boolean isLegacyVersion(int[] version) {
        // "1.12.2" gives true and "1.13" false; [0, 0, 0] and any major other than 1 count as not
        // legacy.
        return version[0] == 1 && version[1] < 13;
    }

    /// Transfers the selected options from source to target, routes the old `options.txt`
    /// to history, and returns a result object (with the undo id).
    static JsonObject transfer(Path sourceDir, String sourceVersion, Path targetDir, String targetVersion,
                               Set<String> categories, String profile, String profileVersion,
                               FiNEMiNERRJKC9 listener) throws IOException {
        // Same as the full overload with no extra mod-config patterns.
        return transfer(sourceDir, sourceVersion, targetDir, targetVersion, categories, profile, profileVersion, listener, List.of());
    }

    /// Transfers options and mod configs, including extra relative path patterns for mod configs.
    static JsonObject transfer(Path sourceDir, String sourceVersion, Path targetDir, String targetVersion,
                               Set<String> categories, String profile, String profileVersion,
                               FiNEMiNERRJKC9 listener,
                               List<String> modProfileExtras) throws IOException {
        Path sourceFile = sourceDir.resolve("options.txt");
        Path targetFile = targetDir.resolve("options.txt");
        // Both files must exist as regular files; the message keys are thrown before anything is
        // read or written.
        if (!Files.isRegularFile(sourceFile)) throw new IllegalStateException("transfer.noSource");
        if (!Files.isRegularFile(targetFile)) throw new IllegalStateException("transfer.noTarget");

        int[] source = parseVersion(sourceVersion);
        int[] target = parseVersion(targetVersion);
        // Exact string equality, so "1.20" and "1.20.0" count as different even though
        // parseVersion gives the same numbers; a null source never matches.
        boolean sameVersion = sourceVersion != null && sourceVersion.equals(targetVersion);

        Map<String, String> sourceOptions = readOptions(sourceFile);
        List<String[]> targetLines = readOptionLines(targetFile);
        // Maps each option name to its line index; on duplicate names the later line wins, so
        // updates land on the last occurrence, matching readOptions.
        Map<String, Integer> targetIndex = new HashMap<>();
        for (int i = 0; i < targetLines.size(); i++) {
            if (targetLines.get(i)[0] != null) {
                targetIndex.put(targetLines.get(i)[0], i);
            }
        }

        // Insertion order is kept so keys missing from the target are appended in the order the
        // categories add them.
        Map<String, String> changes = new LinkedHashMap<>();
        JsonArray skipped = new JsonArray();

        if (categories.contains("binds")) {
            // The modern threshold here is minor 12, not the 13 used by isLegacyVersion; an older
            // target still counts as having modifiers if any existing key_ value already ends in a
            // modifier suffix.
            boolean targetModern = !(target[0] == 1 && target[1] < 12);
            boolean targetHasModifiers = targetModern;
            for (String[] line : targetLines) {
                if (line[0] != null && line[0].startsWith("key_") && line[1].matches(".*:(SHIFT|CONTROL|ALT|NONE)$")) {
                    targetHasModifiers = true;
                }
            }
            // Every source key_ entry lands either in changes or, when convertKey returns null, by
            // name in skipped; binds are not limited to keys the target already has.
            for (Map.Entry<String, String> bind : sourceOptions.entrySet()) {
                if (!bind.getKey().startsWith("key_")) continue;
                String converted = convertKey(bind.getValue(), isLegacyVersion(source),
                        isLegacyVersion(target), targetHasModifiers);
                if (converted != null) {
                    changes.put(bind.getKey(), converted);
                } else {
                    skipped.add(bind.getKey());
                }
            }
        }

        if (categories.contains("mouse")) {
            copyOptions(sourceOptions, changes, targetIndex, sameVersion, MOUSE_OPTIONS, MOUSE_OPTIONS_EXTRA);
        }

        if (categories.contains("sound")) {
            // Every soundCategory_ entry is copied for equal versions, otherwise only those the
            // target already lists; soundDevice is copied only for equal versions.
            for (Map.Entry<String, String> entry : sourceOptions.entrySet()) {
                if (entry.getKey().startsWith("soundCategory_")
                        && (sameVersion || targetIndex.containsKey(entry.getKey()))) {
                    changes.put(entry.getKey(), entry.getValue());
                }
            }
            if (sameVersion && sourceOptions.containsKey("soundDevice")) {
                changes.put("soundDevice", sourceOptions.get("soundDevice"));
            }
        }

        if (categories.contains("chat")) {
            copyOptions(sourceOptions, changes, targetIndex, sameVersion, CHAT_OPTIONS, CHAT_OPTIONS_EXTRA);
        }

        if (categories.contains("lang") && sourceOptions.containsKey("lang")) {
            // The target's raw lang value, quotes included, lets convertValue match its casing and
            // quoting; null when the target has no lang line.
            String targetLang = targetIndex.containsKey("lang") ? targetLines.get(targetIndex.get("lang"))[1] : null;
            changes.put("lang", convertValue(sourceOptions.get("lang"), targetLang, target));
        }

        if (categories.contains("video")) {
            // For equal versions every present video option is copied verbatim with no conversion.
            if (sameVersion) {
                for (String option : VIDEO_OPTIONS) {
                    if (sourceOptions.containsKey(option)) changes.put(option, sourceOptions.get(option));
                }
                for (String option : VIDEO_OPTIONS_EXTRA) {
                    if (sourceOptions.containsKey(option)) changes.put(option, sourceOptions.get(option));
                }
            } else {
                for (String option : List.of("fov", "gamma", "renderDistance", "maxFps", "enableVsync", "guiScale",
                        "bobView", "fullscreen", "particles", "mipmapLevels", "entityShadows")) {
                    if (sourceOptions.containsKey(option) && targetIndex.containsKey(option)) {
                        changes.put(option, sourceOptions.get(option));
                    }
                }
                // fancy flag comes from boolean fancyGraphics, else from numeric graphicsMode (>= 1 is fancy)
                Boolean fancy = sourceOptions.containsKey("fancyGraphics")
                        ? Boolean.valueOf(sourceOptions.get("fancyGraphics"))
                        : (sourceOptions.containsKey("graphicsMode")
                        ? Boolean.valueOf(parseIntSafe(sourceOptions.get("graphicsMode")) >= 1) : null);
                // Each of fancyGraphics and graphicsMode is written only if the target already has
                // it.
                if (fancy != null) {
                    if (targetIndex.containsKey("fancyGraphics")) {
                        changes.put("fancyGraphics", String.valueOf(fancy));
                    }
                    if (targetIndex.containsKey("graphicsMode")) {
                        int mode = parseIntSafe(targetLines.get(targetIndex.get("graphicsMode"))[1]);
                        // Fancy keeps the target's own mode when it is already 1 or more and
                        // raises 0 to 1; not fancy always gives 0, e.g. target 2 with fancy true
                        // stays 2.
                        changes.put("graphicsMode", String.valueOf(fancy ? Math.max(1, mode) : 0));
                    }
                }
                if (sourceOptions.containsKey("ao") && targetIndex.containsKey("ao")) {
                    String v = sourceOptions.get("ao");
                    // "true" or a positive integer means on; for example source "true" with a
                    // target of "2" becomes "2", and source "1" with a target of "false" becomes
                    // "true".
                    boolean on = v.equals("true") || (v.matches("\\d+") && Integer.parseInt(v) > 0);
                    String targetAoRaw = targetLines.get(targetIndex.get("ao"))[1];
                    boolean targetAoBool = targetAoRaw.equals("true") || targetAoRaw.equals("false");
                    changes.put("ao", targetAoBool ? String.valueOf(on) : (v.matches("\\d+") ? v : (on ? "2" : "0")));
                }
                // clouds: source renderClouds (possibly quoted) or boolean clouds, mapped to whichever the target has
                String sourceClouds = sourceOptions.containsKey("renderClouds")
                        ? unquote(sourceOptions.get("renderClouds"))
                        : (sourceOptions.containsKey("clouds") ? sourceOptions.get("clouds") : null);
                // clouds becomes false only when the source value is exactly "false", so "fast" or
                // "true" both give true; renderClouds is quoted when the target's value is quoted.
                if (sourceClouds != null) {
                    if (targetIndex.containsKey("clouds")) {
                        changes.put("clouds", String.valueOf(!sourceClouds.equals("false")));
                    }
                    if (targetIndex.containsKey("renderClouds")) {
                        String targetCloudsRaw = targetLines.get(targetIndex.get("renderClouds"))[1];
                        changes.put("renderClouds", targetCloudsRaw.startsWith("\"")
                                ? "\"" + sourceClouds + "\"" : sourceClouds);
                    }
                }
            }
        }

        // The target keeps its own version line even if a category copied a key named version.
        changes.remove("version");

        // files to write: options.txt + (same version, video) optionsof/optionsshaders/optionsnf
        List<String> managedFiles = new ArrayList<>();
        // These target-relative names go to the undo-record call, so the list must be complete
        // before any file is written.
        managedFiles.add("options.txt");
        List<Path[]> copyPairs = new ArrayList<>();
        // OptiFine-style side files are copied only for equal versions with video chosen, and only
        // those present in the source.
        if (sameVersion && categories.contains("video")) {
            for (String extra : List.of("optionsof.txt", "optionsshaders.txt", "optionsnf.txt")) {
                if (Files.isRegularFile(sourceDir.resolve(extra))) {
                    copyPairs.add(new Path[]{sourceDir.resolve(extra), targetDir.resolve(extra)});
                }
            }
        }
        if (categories.contains("mods")) {
            if (!sameVersion) {
                // Mod configs are never copied across versions; the marker "mods:version" in
                // skipped reports why.
                skipped.add("mods:version");
            } else {
                List<String> patterns = new ArrayList<>(MOD_CONFIG_FILES);
                if (modProfileExtras != null) patterns.addAll(modProfileExtras);
                // 500 is passed as the third argument; each returned source path is mapped to a
                // normalized target path under targetDir.
                for (Path configSource : FiNEMinEYUnCof.FiNEmiNeyCxJDA(sourceDir, patterns, 500)) {
                    Path configTarget = targetDir.resolve(FiNEMinEYUnCof.FiNEmiNeyCxJDA(sourceDir, configSource)).normalize();
                    // A target that normalizes to somewhere outside targetDir, for example through
                    // "..", is not copied.
                    if (configTarget.startsWith(targetDir)) {
                        copyPairs.add(new Path[]{configSource, configTarget});
                    }
                }
            }
        }
        // Each copy target is listed by the two-argument FiNEMinEYUnCof.FiNEmiNeyCxJDA form so the
        // undo record covers it too.
        for (Path[] pair : copyPairs) {
            managedFiles.add(FiNEMinEYUnCof.FiNEmiNeyCxJDA(targetDir, pair[1]));
        }

        // route the old options.txt to history before overwriting it
        JsonObject undoRecord = FiNEMinEYUnCof.FiNEmiNeyCxJDA(targetDir, profile, profileVersion,
                managedFiles, "beforeTransfer", listener);

        // merge the updated keys into the target, keeping comments and the order
        int changed = 0;
        for (Map.Entry<String, String> change : changes.entrySet()) {
            Integer index = targetIndex.get(change.getKey());
            // Keys missing from the target are appended at the end; changed counts appended keys
            // and differing values only, so fov 70 over an existing "fov:70" is not counted.
            if (index == null) {
                targetLines.add(new String[]{change.getKey(), change.getValue()});
                changed++;
            } else if (!targetLines.get(index)[1].equals(change.getValue())) {
                targetLines.set(index, new String[]{change.getKey(), change.getValue()});
                changed++;
            }
        }
        StringBuilder output = new StringBuilder();
        for (String[] line : targetLines) {
            // Unnamed lines are written back raw; every line ends with '\n', so CRLF files come
            // out as LF and blank lines read earlier are dropped.
            output.append(line[0] == null ? line[1] : line[0] + ":" + line[1]).append('\n');
        }
        // The full text goes to a sibling file first and then replaces options.txt, so the target
        // is swapped only after writing succeeds.
        Path tmp = targetFile.resolveSibling("options.txt.fm-new");
        Files.writeString(tmp, output.toString(), StandardCharsets.UTF_8);
        Files.move(tmp, targetFile, StandardCopyOption.REPLACE_EXISTING);

        int filesCopied = 0;
        for (Path[] pair : copyPairs) {
            // Nested config paths need their parent directories; any failed copy throws, so
            // filesCopied equals the number of pairs on return.
            Files.createDirectories(pair[1].getParent());
            Files.copy(pair[0], pair[1], StandardCopyOption.REPLACE_EXISTING);
            filesCopied++;
        }

        JsonObject result = new JsonObject();
        result.addProperty("changed", changed);
        result.addProperty("files", filesCopied);
        result.add("skipped", skipped);
        result.addProperty("same", sameVersion);
        // undo is added only when an undo record was returned, and that record must then carry an
        // id.
        if (undoRecord != null) {
            result.addProperty("undo", undoRecord.get("id").getAsString());
        }
        return result;
    }

    /// Copies the listed options (and, for the same version, the extras too);
    /// across versions only the keys present on the target side are copied.
    private static void copyOptions(Map<String, String> source, Map<String, String> changes,
                                    Map<String, Integer> targetIndex, boolean sameVersion,
                                    List<String> primary, List<String> extras) {
        for (String option : primary) {
            if (source.containsKey(option) && (sameVersion || targetIndex.containsKey(option))) {
                changes.put(option, source.get(option));
            }
        }
        // Extras are copied without a target-presence check, which is why they are limited to
        // equal versions.
        if (sameVersion) {
            for (String option : extras) {
                if (source.containsKey(option)) {
                    changes.put(option, source.get(option));
                }
            }
        }
    }

    /// Converts a bind value between key-name generations:
    /// - `legacy -> modern` (pre-1.13 -> 1.13+): legacy codes are translated through
    ///   [finEMInESclNJm].
    /// - `modern -> legacy` (1.13+ -> pre-1.13): unknown names are dropped.
    /// A trailing `:SHIFT`, `:CONTROL` and `:ALT` is preserved when the target uses the
    /// modifier format (`targetModifierFormat`), and dropped otherwise.
    ///
    /// @return the converted value (with the modifier suffix preserved), or null if
    ///         the name could not be mapped
    static String convertKey(String raw, boolean sourceLegacy, boolean targetLegacy, boolean targetModifierFormat) {
        // Whitespace is trimmed before the suffix test, and colon > 0 keeps a value starting with
        // ':' whole.
        String key = raw.trim();
        String modifier = null;
        // NAME:MODIFIER format; split only when the suffix is a known modifier
        int colon = key.lastIndexOf(':');
        if (colon > 0) {
            String suffix = key.substring(colon + 1);
            // Only a known modifier suffix is split off, so "key.keyboard.a:SHIFT" becomes name
            // "key.keyboard.a" with SHIFT, while other colon suffixes stay part of the name.
            if (suffix.matches("NONE|SHIFT|CONTROL|ALT")) {
                modifier = suffix;
                key = key.substring(0, colon);
            }
        }

        String converted;
        // Same generation on both sides passes the name through unchanged.
        if (sourceLegacy == targetLegacy) {
            converted = key;
        } else if (sourceLegacy) {
            // legacy numeric code -> modern name
            try {
                converted = finEMInESclNJm.FiNEmiNeyCxJDA(Integer.parseInt(key));
            } catch (NumberFormatException e) {
                // A non-numeric legacy value cannot be mapped and is reported as skipped by
                // transfer.
                return null;
            }
        } else {
            // modern name -> legacy numeric code
            Integer code = finEMInESclNJm.FiNEmiNeyCxJDA(key);
            // A name with no legacy code gives null, which ends in the skipped list.
            converted = code == null ? null : String.valueOf(code);
        }
        if (converted == null) {
            return null;
        }
        // keep the modifier only when the target supports it
        return targetModifierFormat && modifier != null && !modifier.equals("NONE")
                ? converted + ":" + modifier : converted;
    }

    /**
     * Converts a language code: a two-part value such as "en_US" becomes "en_us" for a modern
     * target or lower_UPPER for an older one, and other values are only unquoted.
     */
    private static String convertValue(String value, String targetValue, int[] target) {
        String[] parts = unquote(value).split("_");
        // A known target value decides by being all lowercase; otherwise any version other than
        // 1.x below 11 counts as modern, including [0, 0, 0].
        boolean targetModern = targetValue != null
                ? targetValue.equals(targetValue.toLowerCase(Locale.ROOT))
                : !(target[0] == 1 && target[1] < 11);
        String converted;
        if (parts.length == 2) {
            converted = targetModern
                    ? (parts[0] + "_" + parts[1]).toLowerCase(Locale.ROOT)
                    : parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT);
        } else {
            converted = unquote(value);
        }
        // quote the value if the target stores it quoted
        return targetValue != null && targetValue.startsWith("\"") ? "\"" + converted + "\"" : converted;
    }

    /// Strips surrounding double quotes from a value, if present.
    private static String unquote(String value) {
        // A value needs at least two characters, so a lone '"' is returned unchanged.
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }

    /**
     * Unparseable values become 0, so an odd graphicsMode counts as not fancy; a quoted "\"1\""
     * still gives 1.
     */
    private static int parseIntSafe(String value) {
        try {
            return Integer.parseInt(unquote(value).trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /// Reads `options.txt` into a name -> value map (last entry wins).
    static Map<String, String> readOptions(Path file) throws IOException {
        // File order is kept and unnamed lines are dropped.
        Map<String, String> result = new LinkedHashMap<>();
        for (String[] line : readOptionLines(file)) {
            if (line[0] != null) result.put(line[0], line[1]);
        }
        return result;
    }

    /// Reads the file line by line: [name, value], or [null, raw] for lines without a name.
    private static List<String[]> readOptionLines(Path file) throws IOException {
        List<String[]> result = new ArrayList<>();
        // The raw bytes are turned into text by FiNemInEq7DFJ2.FiNEmiNeyCxJDA before splitting.
        String content = FiNemInEq7DFJ2.FiNEmiNeyCxJDA(Files.readAllBytes(file));
        // Splits on LF or CRLF; empty lines are skipped and so are lost when transfer rewrites the
        // file.
        for (String line : content.split("\r?\n")) {
            if (line.isEmpty()) continue;
            // Only the first colon separates name and value, so a value like
            // "key.mouse.left:SHIFT" keeps its own colons; a line with no colon or a leading colon
            // is kept as an unnamed raw line.
            int colon = line.indexOf(':');
            if (colon > 0) {
                result.add(new String[]{line.substring(0, colon), line.substring(colon + 1)});
            } else {
                result.add(new String[]{null, line});
            }
        }
        return result;
    }

}
