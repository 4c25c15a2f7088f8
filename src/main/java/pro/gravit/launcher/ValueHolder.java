/*
 * Holds one publicly mutable value on top of an inherited base type.
 */
package pro.gravit.launcher;

public class ValueHolder extends poLiTcUbesdEvi {
    public POlitcuBEsdevZ value;

    public ValueHolder(POlitcuBEsdevZ value) {
        this.value = value;
    }
}
