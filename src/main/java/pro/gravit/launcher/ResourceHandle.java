package pro.gravit.launcher;

/** A resource that is released by close(); EmptyResource is the one that holds nothing. */
public interface ResourceHandle extends AutoCloseable {
    @Override
    void close();
}
