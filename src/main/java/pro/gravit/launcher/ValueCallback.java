package pro.gravit.launcher;

import org.jetbrains.annotations.Nullable;

/// Lambda for tasks where nothing will be returned back.
@FunctionalInterface
public interface ValueCallback<T> {
    /**
     * The result may be null, so implementations must handle that case.
     */
    void accept(@Nullable T result);
}
