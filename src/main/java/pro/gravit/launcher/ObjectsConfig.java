/*
 * Holds a boolean flag and a map of named entries, with each field annotated.
 */
package pro.gravit.launcher;

import java.util.Map;

public class ObjectsConfig {
    @politCUBesdEV1
    public boolean virtual;
    @politCUBesdEV1
    public Map<String, POliTcUBesDeVp> objects;
}
