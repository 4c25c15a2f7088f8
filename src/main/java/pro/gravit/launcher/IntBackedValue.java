/*
 * Holds one final int value as a PolITCubESdEVS subtype.
 */
package pro.gravit.launcher;

public class IntBackedValue extends PolITCubESdEVS {
    public final int value;

    public IntBackedValue(int value) {
        this.value = value;
    }
}
