/*
 * Builds each task from the context's queue file and ignores the arguments.
 */
package pro.gravit.launcher;

import org.jetbrains.annotations.NotNull;

public final class TaskFactoryImpl implements TaskFactory {
    @Override
    public @NotNull QueueTask create(@NotNull TaskContext context, @NotNull TaskArgs args) {
        return new QueueTask(context.getQueueFile());
    }
}
