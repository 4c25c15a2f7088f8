/*
 * LinkedHashMap of tile images that drops its eldest entry whenever a put leaves more than
 * PcBlueMap.CACHE_MAX; with access order on, as PcBlueMap builds it, that entry is the least
 * recently used.
 */
package pro.gravit.launcher.gui.pc;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.image.Image;

class PcBlueMapTileCache extends LinkedHashMap<String, Image> {
    final PcBlueMap owner;

    PcBlueMapTileCache(PcBlueMap owner, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        this.owner = owner;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
        return size() > PcBlueMap.CACHE_MAX;
    }
}
