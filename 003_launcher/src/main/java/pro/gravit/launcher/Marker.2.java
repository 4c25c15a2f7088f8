package pro.gravit.launcher;

/**
 * Empty interface that declares no methods.
 */
public interface Marker {
}
