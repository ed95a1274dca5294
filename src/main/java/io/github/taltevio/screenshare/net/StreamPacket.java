package io.github.taltevio.screenshare.net;

import java.util.UUID;

/**
 * Messages on the screen share stream.
 *
 * <p>Two kinds travel together here. Control — announcing a broadcast,
 * starting and stopping one, who is watching — and media, a frame at a time.
 */
public sealed interface StreamPacket permits
        StreamPacket.Hello, StreamPacket.StartBroadcast, StreamPacket.StopBroadcast,
        StreamPacket.Subscribe, StreamPacket.Unsubscribe,
        StreamPacket.Welcome, StreamPacket.BroadcastStarted, StreamPacket.BroadcastStopped,
        StreamPacket.ViewerUpdate, StreamPacket.Failure,
        StreamPacket.Frame, StreamPacket.Placement, StreamPacket.Audio {

    /**
     * Sent by the client on every new connection: who it is, and the secret
     * the server issued for it.
     */
    record Hello(int protocolVersion, UUID player, UUID secret) implements StreamPacket {
    }

    /**
     * The streamer announces a broadcast.
     *
     * @param groupOnly whether only the streamer's voice group may see it
     * @param width on the source screen
     * @param height on the source screen
     */
    record StartBroadcast(boolean groupOnly, int width, int height) implements StreamPacket {
    }

    /**
     * It carries nothing, because the relay takes the streamer from the authenticated connection.
     * A stop while not broadcasting is ignored.
     */
    record StopBroadcast() implements StreamPacket {
    }

    /** A viewer wants this broadcast. */
    record Subscribe(UUID streamer) implements StreamPacket {
    }

    /**
     * Unsubscribing from a broadcast not being watched changes nothing, but the streamer is still
     * sent a fresh viewer list.
     */
    record Unsubscribe(UUID streamer) implements StreamPacket {
    }

    /** Sent once Hello is accepted. */
    record Welcome(int protocolVersion) implements StreamPacket {
    }

    /** Someone started broadcasting. Sent to everyone who may see it. */
    record BroadcastStarted(UUID streamer, boolean groupOnly, int width, int height) implements StreamPacket {
    }

    /**
     * This goes to every connected player, including the streamer and players who could never see
     * the broadcast.
     */
    record BroadcastStopped(UUID streamer) implements StreamPacket {
    }

    /** Who is currently watching this streamer — lets the streamer see their audience. */
    record ViewerUpdate(UUID streamer, UUID[] viewers) implements StreamPacket {
    }

    /** Refused a {@link StartBroadcast}/{@link Subscribe}, or the connection itself. */
    record Failure(String reason) implements StreamPacket {
    }

    /**
     * One frame of a broadcast.
     *
     * @param streamer filled in by the relay when it forwards
     * @param frameId identifies this frame
     * @param atlasJpeg the JPEG for this frame
     */
    record Frame(
            UUID streamer,
            int frameId,
            long timestampMillis,
            int width,
            int height,
            boolean keyframe,
            int[] tileIndices,
            byte[] atlasJpeg
    ) implements StreamPacket {
    }

    /**
     * Where the streamer wants this screen in the world.
     */
    record Placement(
            UUID streamer,
            boolean cinema,
            double x,
            double y,
            double z,
            float scale,
            float yaw,
            float tilt
    ) implements StreamPacket {
    }

    /**
     * An encoded audio frame. Opaque bytes, as the relay moves them.
     *
     * @param streamer filled in by the relay when it forwards
     * @param sequence increases per frame, so gaps show as gaps
     * @param opus one Opus packet
     */
    record Audio(UUID streamer, int sequence, byte[] opus) implements StreamPacket {
    }
}
