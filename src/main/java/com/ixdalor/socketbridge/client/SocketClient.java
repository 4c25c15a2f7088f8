/*
 * Exchanges JSON messages over a TCP socket, each framed as a fixed-size header followed by a
 * UTF-8 body. Writes go through a single-thread executor, while a daemon thread reads frames,
 * decodes them and hands them to onMessage. Requests are matched to replies by request id through
 * futureMap, which sendRequest fills and onMessage empties. When reading fails, the socket is
 * closed and every pending request future is completed with that error.
 */
package com.ixdalor.socketbridge.client;

import com.ixdalor.socketbridge.ErrorResponse;
import com.ixdalor.socketbridge.MessageHeader;
import com.ixdalor.socketbridge.Registry;
import com.ixdalor.socketbridge.utils.IOUtils;
import com.ixdalor.socketbridge.utils.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient extends AbstractClient implements AutoCloseable {
    private final Socket socket;
    private final ExecutorService sendExecutor;
    private final Thread readThread;

    public SocketClient(Registry registryRequest, Registry registryResponse, Socket socket) {
        super(registryRequest, registryResponse);
        // A single worker means the header and body of one message are always written back to
        // back, never interleaved with another send.
        sendExecutor = Executors.newSingleThreadExecutor(ThreadUtils.DAEMON_THREAD_FACTORY);
        readThread = ThreadUtils.DAEMON_THREAD_FACTORY.newThread(this::runReadThread);
        this.socket = socket;
        readThread.start();
    }

    /**
     * The connect happens before the executor and thread exist, so a failed connect throws without
     * starting any threads.
     */
    public SocketClient(Registry registryRequest, Registry registryResponse, SocketAddress address) throws IOException {
        super(registryRequest, registryResponse);
        socket = new Socket();
        socket.connect(address);
        sendExecutor = Executors.newSingleThreadExecutor(ThreadUtils.DAEMON_THREAD_FACTORY);
        readThread = ThreadUtils.DAEMON_THREAD_FACTORY.newThread(this::runReadThread);
        readThread.start();
    }

    @Override
    public boolean isAlive() {
        return !socket.isClosed();
    }

    @Override
    public CompletableFuture<MessageHeader> send(Object object, boolean isResponse, long requestId) {
        // The lookup runs on the caller's thread, so an unregistered class throws at once instead
        // of failing the returned future.
        String name = registryRequest.get(object.getClass());
        if (name == null) {
            throw new RuntimeException(String.format("Object %s not registered", object.getClass().getName()));
        }
        CompletableFuture<MessageHeader> future = new CompletableFuture<>();
        sendExecutor.submit(() -> {
            byte[] serialized = gson.toJson(object).getBytes(StandardCharsets.UTF_8);
            MessageHeader header = new MessageHeader(name, isResponse, requestId, serialized.length);
            try {
                socket.getOutputStream().write(header.serialize());
                socket.getOutputStream().write(serialized);
                socket.getOutputStream().flush();
                // The future only confirms the bytes were flushed; replies are matched separately
                // by sendRequest.
                future.complete(header);
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<?> sendRequest(Object object) {
        CompletableFuture<?> future = new CompletableFuture<>();
        long requestId = counter.getAndIncrement();
        // The request is tracked before its header is written, so a fast reply finds it.
        futureMap.put(requestId, future);
        // Only a failed write is handled here: a successful send leaves the future for onMessage
        // to complete when the matching reply arrives.
        send(object, false, requestId).handle((ok, err) -> {
            if (err != null) {
                futureMap.remove(requestId);
                future.completeExceptionally(err);
            }
            return null;
        });
        return future;
    }

    private void runReadThread() {
        try {
            InputStream input = socket.getInputStream();
            byte[] headerBytes = new byte[27];
            byte[] content = new byte[8192];
            while (!Thread.interrupted()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Blocks until the full 27-byte header has arrived.
                IOUtils.readNBytes(input, headerBytes, 0, 27);
                // required is the number of bytes following the header.
                long required = MessageHeader.calculateSize(ByteBuffer.wrap(headerBytes));
                // Keeps header plus body within int range so the whole packet fits in one byte
                // array.
                if (required < 0 || required > Integer.MAX_VALUE - 27) {
                    throw new IOException(String.format("Invalid message size %d", required));
                }
                output.write(headerBytes);
                long remaining = required;
                // Reads the body in buffer-sized pieces, e.g. 20000 bytes become chunks of 8192,
                // 8192 and 3616.
                while (remaining > 0) {
                    int chunk = (int) Math.min(remaining, content.length);
                    IOUtils.readNBytes(input, content, 0, chunk);
                    output.write(content, 0, chunk);
                    remaining -= chunk;
                }
                byte[] packet = output.toByteArray();
                ByteBuffer byteBuffer = ByteBuffer.wrap(packet);
                // Deserializing advances the buffer past the header, so its position is the body's
                // offset.
                MessageHeader messageHeader = MessageHeader.deserialize(byteBuffer);
                long contentLength = messageHeader.contentLength();
                // The declared body length must fit inside the bytes actually read after the
                // header.
                if (contentLength < 0 || contentLength > byteBuffer.remaining()) {
                    throw new IOException(String.format("Invalid content length %d", contentLength));
                }
                int contentOffset = byteBuffer.position();
                Object obj = null;
                Class<?> clazz = registryResponse.get(messageHeader.name());
                // Unknown names leave obj null, which onMessage treats as an unregistered reply or
                // an event.
                if (clazz != null) {
                    try (Reader reader = new InputStreamReader(new ByteArrayInputStream(packet, contentOffset, (int) contentLength), StandardCharsets.UTF_8)) {
                        obj = gson.fromJson(reader, clazz);
                    }
                }
                onMessage(messageHeader, obj);
            }
        } catch (Throwable e) {
            // Nothing reads replies any more: closing the socket makes later sends fail instead of waiting.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // Every still-pending request fails with the read error rather than waiting forever.
            for (CompletableFuture<?> value : futureMap.values()) {
                value.completeExceptionally(e);
            }
        }
    }

    @Override
    protected void onMessage(MessageHeader header, Object obj) {
        // Messages not flagged as responses bypass request matching entirely.
        if (!header.isResponse()) {
            onEvent(header, obj);
            return;
        }
        // Removing the entry means a second reply with the same id finds no future and is treated
        // as an event.
        CompletableFuture future = futureMap.remove(header.requestId());
        if (obj == null) {
            // An unknown reply name fails the waiting request; with no waiting request it is
            // passed on as an event with no payload.
            if (future != null) future.completeExceptionally(new RuntimeException(String.format("Name '%s' not registered", header.name())));
            else onEvent(header, null);
            return;
        }
        if (future != null) {
            // An ErrorResponse payload turns into an exceptional completion carrying its error
            // text.
            if (obj instanceof ErrorResponse) {
                ErrorResponse errorResponse = (ErrorResponse) obj;
                future.completeExceptionally(new RuntimeException(errorResponse.error));
            } else future.complete(obj);
        } else {
            onEvent(header, obj);
        }
    }

    @Override
    protected void onEvent(MessageHeader header, Object obj) {

    }

    @Override
    public void close() {
        if (readThread != null && readThread.isAlive()) {
            readThread.interrupt();
        }
        if (sendExecutor != null && !sendExecutor.isShutdown()) {
            // shutdownNow drops queued sends, so their futures are never completed.
            sendExecutor.shutdownNow();
        }
        try {
            if (!socket.isClosed()) socket.close();
        } catch (IOException ignored) {

        }
    }
}
