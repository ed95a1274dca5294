package io.github.taltevio.screenshare.client.net;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.net.PacketCodec;
import io.github.taltevio.screenshare.net.Protocol;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

/**
 * The client's connection to the screen share relay.
 *
 * <p>Uses plain blocking sockets on virtual threads. One reader thread reads incoming packets and
 * hands them to a listener. One writer thread drains a queue so callers never write to the socket
 * directly.</p>
 *
 * <p>The writer queue is bounded. When it is full, an incoming delta frame is dropped; any other
 * packet clears the backlog so that it can still be sent.</p>
 */
public class RelayClient implements AutoCloseable {

    /** Callback for everything the relay sends back. Invoked from the reader thread. */
    public interface Listener {

        void onConnected();

        void onPacket(StreamPacket packet);

        /** The connection closed or failed; {@code reason} is {@code null} for a clean close. */
        void onDisconnected(@Nullable String reason);
    }

    /**
     * With 32 slots, overflowing by a keyframe adds 32 to droppedFrames at once.
     */
    private static final int QUEUE_CAPACITY = 32;
    private static final int CONNECT_TIMEOUT_MILLIS = 5_000;

    private final Listener listener;
    private final BlockingQueue<StreamPacket> outbound = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final AtomicBoolean closed = new AtomicBoolean();

    @Nullable
    private Socket socket;

    private volatile boolean connected;
    private volatile long droppedFrames;

    public RelayClient(Listener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Frames discarded because the outbound queue was full. */
    public long droppedFrames() {
        return droppedFrames;
    }

    /**
     * Connects to the relay and sends the {@code Hello} packet proving who we are.
     *
     * @param player the local player's id
     * @param secret the secret from the relay handshake
     */
    public void connect(String host, int port, UUID player, UUID secret) throws IOException {
        if (socket != null) {
            throw new IllegalStateException("Already connected");
        }

        Socket connecting = new Socket();
        connecting.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
        // Frames and audio are small, latency-bound writes, so Nagle batching is turned off.
        connecting.setTcpNoDelay(true);
        // Set before the threads start, because both loops read this field and exit at once if it
        // is null.
        this.socket = connecting;

        Thread.ofVirtual().name("screenshare-relay-writer").start(this::writeLoop);
        Thread.ofVirtual().name("screenshare-relay-reader").start(this::readLoop);

        // Queued rather than written. The queue is empty here, so Hello is the first packet the
        // writer sends.
        send(new StreamPacket.Hello(Protocol.VERSION, player, secret));
    }

    public void startBroadcast(boolean groupOnly, int width, int height) {
        send(new StreamPacket.StartBroadcast(groupOnly, width, height));
    }

    public void stopBroadcast() {
        send(new StreamPacket.StopBroadcast());
    }

    public void subscribe(UUID streamer) {
        send(new StreamPacket.Subscribe(streamer));
    }

    public void unsubscribe(UUID streamer) {
        send(new StreamPacket.Unsubscribe(streamer));
    }

    public void sendFrame(StreamPacket.Frame frame) {
        send(frame);
    }

    public void sendPlacement(StreamPacket.Placement placement) {
        send(placement);
    }

    public void sendAudio(StreamPacket.Audio audio) {
        send(audio);
    }

    private void send(StreamPacket packet) {
        if (closed.get()) {
            return;
        }
        if (outbound.offer(packet)) {
            return;
        }
        // Queue full: an incoming delta frame is discarded; anything else replaces the whole backlog.
        if (packet instanceof StreamPacket.Frame frame && !frame.keyframe()) {
            droppedFrames++;
            return;
        }
        outbound.clear();
        // Counts the full capacity whatever kinds of packets were queued.
        droppedFrames += QUEUE_CAPACITY;
        outbound.offer(packet);
    }

    // ---- threads ---------------------------------------------------------

    private void writeLoop() {
        Socket active = socket;
        if (active == null) {
            return;
        }
        try (OutputStream out = new BufferedOutputStream(active.getOutputStream())) {
            // closed is only checked between packets; take() blocks, so closeSocket() queues a
            // packet to wake this loop.
            while (!closed.get()) {
                PacketCodec.write(out, outbound.take());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // Send failures go through disconnect() too, so the listener hears about the loss
            // once.
            disconnect("Connection lost while sending");
        }
    }

    private void readLoop() {
        Socket active = socket;
        if (active == null) {
            return;
        }
        String reason = null;
        try (InputStream in = new BufferedInputStream(active.getInputStream())) {
            StreamPacket packet;
            // A null from read() ends the loop as a clean close unless a Failure set a reason.
            while (!closed.get() && (packet = PacketCodec.read(in)) != null) {
                switch (packet) {
                    case StreamPacket.Welcome ignored -> {
                        // Connected means the relay accepted the Hello, not merely that the socket
                        // opened.
                        connected = true;
                        listener.onConnected();
                    }
                    case StreamPacket.Failure failure -> {
                        // Kept so that the disconnect following a refusal reports the relay's
                        // reason.
                        reason = failure.reason();
                        listener.onPacket(packet);
                    }
                    default -> listener.onPacket(packet);
                }
            }
        } catch (IOException e) {
            reason = e.getMessage();
            VoiceChatScreenShare.LOGGER.debug("Relay read failed: {}", e.getMessage());
        } finally {
            // Runs on every exit of the reader, so each connection ends with one disconnect()
            // call.
            disconnect(reason);
        }
    }

    private void disconnect(@Nullable String reason) {
        // Whichever of close() or disconnect() wins this swap runs; the other does nothing.
        if (closed.compareAndSet(false, true)) {
            connected = false;
            closeSocket();
            listener.onDisconnected(reason);
        }
    }

    @Override
    public void close() {
        // A local close never calls onDisconnected, and the reader's later disconnect() finds
        // closed already set, so callers must drop their own reference.
        if (closed.compareAndSet(false, true)) {
            connected = false;
            closeSocket();
        }
    }

    private void closeSocket() {
        // Wake the writer thread so it notices the close instead of waiting on an empty queue.
        outbound.offer(new StreamPacket.StopBroadcast());
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // Already closing.
        }
    }
}
