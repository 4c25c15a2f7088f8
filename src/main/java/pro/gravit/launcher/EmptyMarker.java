/*
 * An empty public class that declares no fields or methods.
 */
package pro.gravit.launcher;

public class EmptyMarker {
}
