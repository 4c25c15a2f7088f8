package pro.gravit.launcher;

/**
 * Пустой ресурс, закрытие которого ничего не делает
 */
public final class EmptyResource implements ResourceHandle {
    private static final EmptyResource INSTANCE = new EmptyResource();

    private EmptyResource() {

    }

    /**
     * Returns the one shared instance; closing it any number of times does nothing.
     */
    public static EmptyResource instance() {
        return INSTANCE;
    }

    @Override
    public void close() {
        // empty
    }
}
