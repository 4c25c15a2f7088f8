/*
 * Stores objects of type T in a QueueFile by turning each one into bytes with the serializer on
 * add and back into an object on peek. Size, removal, clearing and closing are passed straight to
 * the file. Iteration wraps the file's own iterator, together with this queue, in an
 * ObjectQueueIterator.
 */
package pro.gravit.launcher;

import java.io.IOException;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FileObjectQueue<T> extends ObjectQueue<T> {
    final ObjectSerializer<T> serializer;

    private final QueueFile file;
    /**
     * One buffer is reused by every add, so each entry is written into the same array instead of a
     * new one.
     */
    private final ExposedByteArrayStream buffer = new ExposedByteArrayStream();

    FileObjectQueue(QueueFile file, ObjectSerializer<T> serializer) {
        this.file = file;
        this.serializer = serializer;
    }

    @Override
    public @NotNull QueueFile file() {
        return file;
    }

    @Override
    public int size() {
        return file.size();
    }

    @Override
    public boolean isEmpty() {
        return file.isEmpty();
    }

    @Override
    public void add(T entry) throws IOException {
        // Resetting first drops the previous entry's bytes, so only this entry's bytes are counted
        // in size().
        buffer.reset();
        serializer.write(entry, buffer);
        // Passes the backing array with an explicit length, because the array can be longer than
        // the bytes written.
        file.add(buffer.buffer(), 0, buffer.size());
    }

    @Override
    public @Nullable T peek() throws IOException {
        byte[] data = file.read();
        // A null read from the file is returned as null, and the serializer is never called.
        return data == null ? null : serializer.read(data);
    }

    @Override
    public void remove() throws IOException {
        file.remove();
    }

    @Override
    public void remove(int n) throws IOException {
        file.remove(n);
    }

    @Override
    public void clear() throws IOException {
        file.clear();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public Iterator<T> iterator() {
        return new ObjectQueueIterator<>(this, file.iterator());
    }

    @Override
    public String toString() {
        return "FileObjectQueue{" + "queueFile=" + file + '}';
    }
}
