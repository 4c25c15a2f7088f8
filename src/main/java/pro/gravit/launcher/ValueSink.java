package pro.gravit.launcher;

/// Accepts values of type `T`.
public interface ValueSink<T> extends pOLitCUBEsDevR {
    /**
     * Called once per value; nothing is returned to the sender.
     */
    void accept(T message);
}
