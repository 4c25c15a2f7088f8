/*
 * Wraps one context value in a poLiTcUbesdEvi subclass, fixed at construction.
 */
package pro.gravit.launcher;

public class ContextCarrier extends poLiTcUbesdEvi {
    public final poLitCuBEsDEvk context;

    public ContextCarrier(poLitCuBEsDEvk context) {
        this.context = context;
    }
}
