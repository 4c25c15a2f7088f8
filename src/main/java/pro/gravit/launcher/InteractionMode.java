/*
 * Lists the two interaction modes, clickable and scrollable, with no behaviour.
 */
package pro.gravit.launcher;

public enum InteractionMode {
    CLICKABLE, SCROLLABLE
}
