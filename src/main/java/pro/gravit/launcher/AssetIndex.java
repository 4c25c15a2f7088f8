/*
 * Holds an asset index as two public fields: a virtual flag and a map from string keys to
 * cUbEsoKyoO9gRm entries.
 */
package pro.gravit.launcher;

import java.util.Map;

public class AssetIndex {
    @cUBesokYOR4uAO
    public boolean virtual;

    @cUBesokYOR4uAO
    public Map<String, cUbEsoKyoO9gRm> objects;
}
