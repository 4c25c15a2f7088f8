package pro.gravit.launcher;

/**
 * Empty interface that declares no methods.
 * Declares no members.
 */
public interface Marker {
}
