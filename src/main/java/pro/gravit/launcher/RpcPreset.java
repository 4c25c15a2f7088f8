/*
 * Holds one preset's twelve values as record components; toMap is its only behaviour, copying them
 * into a new map on each call.
 */
package pro.gravit.launcher;

import java.util.LinkedHashMap;
import java.util.Map;

/** One Discord RPC preset; toMap gives the flat string map RpcConfig keeps, flags as "true"/"false". */
record RpcPreset(String details, String state, String largeImageKey, String smallImageKey,
                 String largeImageText, String smallImageText,
                 boolean firstButtonEnable, String firstButtonName, String firstButtonUrl,
                 boolean secondButtonEnable, String secondButtonName, String secondButtonUrl) {

    /**
     * Keys equal the component names and come out in declaration order because LinkedHashMap keeps
     * insertion order; a null string is stored as a null value, not skipped.
     */
    Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("details", details);
        map.put("state", state);
        map.put("largeImageKey", largeImageKey);
        map.put("smallImageKey", smallImageKey);
        map.put("largeImageText", largeImageText);
        map.put("smallImageText", smallImageText);
        map.put("firstButtonEnable", String.valueOf(firstButtonEnable));
        map.put("firstButtonName", firstButtonName);
        map.put("firstButtonUrl", firstButtonUrl);
        map.put("secondButtonEnable", String.valueOf(secondButtonEnable));
        map.put("secondButtonName", secondButtonName);
        map.put("secondButtonUrl", secondButtonUrl);
        // Each call returns a fresh map, so a caller may change it without touching this record.
        return map;
    }
}
