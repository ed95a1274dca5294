/*
 * Wraps one relay socket with a bounded outbound queue. `send` only enqueues, `writeLoop` takes
 * packets and encodes them onto the socket, and `readLoop` decodes incoming packets and passes
 * them to a handler; each loop blocks, so each needs its own thread. Both loops call `close` when
 * they end. `close` runs its body once, closes the socket so the other loop's blocking I/O fails,
 * and queues a sentinel to wake the writer. `player` stays null until `bindPlayer`, and
 * `isAuthenticated` reports only that.
 */
package io.github.taltevio.screenshare.net;

import io.github.taltevio.screenshare.VoiceChatScreenShare;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public class RelayConnection {

    private static final int QUEUE_CAPACITY = 64;

    /**
     * The sentinel is compared by reference, so a real `StopBroadcast` packet is still written
     * normally.
     */
    private static final StreamPacket POISON = new StreamPacket.StopBroadcast();

    private final Socket socket;

    private final BlockingQueue<StreamPacket> outbound = new ArrayBlockingQueue<>(QUEUE_CAPACITY);

    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Volatile so a value bound on one thread is visible to the others.
     */
    private volatile @Nullable UUID player;

    private volatile long droppedFrames;

    public RelayConnection(Socket socket) {
        this.socket = socket;
    }

    public @Nullable UUID player() {
        return player;
    }

    public void bindPlayer(UUID player) {
        this.player = player;
    }

    public boolean isAuthenticated() {
        return player != null;
    }

    public long droppedFrames() {
        return droppedFrames;
    }

    public void send(StreamPacket packet) {
        if (closed.get()) {
            return;
        }

        if (outbound.offer(packet)) {
            return;
        }

        boolean isKeyframe = packet instanceof StreamPacket.Frame frame && frame.keyframe();

        // Queue is full: keyframes and control packets flush the backlog, plain frames are dropped
        if (isKeyframe || !(packet instanceof StreamPacket.Frame)) {
            outbound.clear();
            droppedFrames += QUEUE_CAPACITY;
            outbound.offer(packet);
            return;
        }

        droppedFrames++;
    }

    public void sendAndClose(StreamPacket packet) {
        send(packet);
        // Queued after the packet, so the writer sends the packet, flushes, and stops.
        outbound.offer(POISON);
    }

    public void writeLoop() {
        try (var out = new BufferedOutputStream(socket.getOutputStream())) {
            while (!closed.get()) {
                // `take` blocks until a packet arrives; `close` queues the sentinel so a waiting
                // writer wakes up.
                StreamPacket packet = outbound.take();

                if (packet == POISON) {
                    // Flushes before returning so buffered packets reach the socket;
                    // try-with-resources then closes the stream.
                    out.flush();
                    return;
                }

                PacketCodec.write(out, packet);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (IOException dropped) {
        } finally {
            close();
        }
    }

    public void readLoop(PacketHandler handler) {
        try (var in = new BufferedInputStream(socket.getInputStream())) {
            StreamPacket packet;
            // The loop stops at a clean end of stream, when `read` returns null, or once the
            // connection is closed; a decode error exits through the catch.
            while (!closed.get() && (packet = PacketCodec.read(in)) != null) {
                handler.handle(this, packet);
            }
        } catch (IOException dropped) {
            VoiceChatScreenShare.LOGGER.debug("Relay connection dropped: {}", dropped.getMessage());
        } finally {
            close();
        }
    }

    public void close() {
        // Only the first caller gets past this check, so the sentinel and the socket close happen
        // once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        // If the queue is full, this offer fails, but closing the socket makes the writer's next
        // write fail and end the loop.
        outbound.offer(POISON);

        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    @FunctionalInterface
    public interface PacketHandler {

        void handle(RelayConnection connection, StreamPacket packet);
    }
}
