/*
 * Frames relay packets on a byte stream. `write` serialises one `StreamPacket` into an in-memory
 * body: a one-byte type tag, then the fields in a fixed order, using `DataOutputStream`'s
 * big-endian encoding. It refuses bodies over the protocol cap and sends the body behind a 4-byte
 * length. `read` reverses this: it reads the length, checks it, reads exactly that many bytes, and
 * dispatches on the tag. For each packet type, the field order in `write` must match the order its
 * branch reads them, and every count that comes from the peer is bounded before an array is
 * allocated.
 */
package io.github.taltevio.screenshare.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class PacketCodec {

    /**
     * Tag values are the first byte of every body and are shared by both switches; renumbering one
     * makes this code unable to talk to peers that use the old numbers.
     */
    private static final byte HELLO = 1;
    private static final byte START_BROADCAST = 2;
    private static final byte STOP_BROADCAST = 3;
    private static final byte SUBSCRIBE = 4;
    private static final byte UNSUBSCRIBE = 5;
    private static final byte WELCOME = 6;
    private static final byte BROADCAST_STARTED = 7;
    private static final byte BROADCAST_STOPPED = 8;
    private static final byte VIEWER_UPDATE = 9;
    private static final byte FAILURE = 10;
    private static final byte FRAME = 11;
    private static final byte PLACEMENT = 12;
    private static final byte AUDIO = 13;

    private PacketCodec() {
    }

    public static void write(OutputStream out, StreamPacket packet) throws IOException {
        // The body is built in memory first so its length is known before the prefix is written
        // and can be checked against the cap.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);

        switch (packet) {
            case StreamPacket.Hello p -> {
                data.writeByte(HELLO);
                data.writeInt(p.protocolVersion());
                writeUuid(data, p.player());
                // A Hello body is 1 + 4 + 16 + 16 = 37 bytes.
                writeUuid(data, p.secret());
            }
            case StreamPacket.StartBroadcast p -> {
                data.writeByte(START_BROADCAST);
                data.writeBoolean(p.groupOnly());
                data.writeInt(p.width());
                data.writeInt(p.height());
            }
            case StreamPacket.StopBroadcast ignored -> data.writeByte(STOP_BROADCAST);
            case StreamPacket.Subscribe p -> {
                data.writeByte(SUBSCRIBE);
                writeUuid(data, p.streamer());
            }
            case StreamPacket.Unsubscribe p -> {
                data.writeByte(UNSUBSCRIBE);
                writeUuid(data, p.streamer());
            }
            case StreamPacket.Welcome p -> {
                data.writeByte(WELCOME);
                data.writeInt(p.protocolVersion());
            }
            case StreamPacket.BroadcastStarted p -> {
                data.writeByte(BROADCAST_STARTED);
                writeUuid(data, p.streamer());
                data.writeBoolean(p.groupOnly());
                data.writeInt(p.width());
                data.writeInt(p.height());
            }
            case StreamPacket.BroadcastStopped p -> {
                data.writeByte(BROADCAST_STOPPED);
                writeUuid(data, p.streamer());
            }
            case StreamPacket.ViewerUpdate p -> {
                data.writeByte(VIEWER_UPDATE);
                writeUuid(data, p.streamer());
                // The count goes before the entries so the reader can size its array; the reader
                // rejects counts above 4096.
                data.writeInt(p.viewers().length);
                for (UUID viewer : p.viewers()) {
                    writeUuid(data, viewer);
                }
            }
            case StreamPacket.Failure p -> {
                data.writeByte(FAILURE);
                data.writeUTF(p.reason());
            }
            case StreamPacket.Frame p -> {
                data.writeByte(FRAME);
                // A nullable UUID is a boolean flag followed by 16 bytes only when the flag is
                // true, so it takes 1 or 17 bytes.
                writeNullableUuid(data, p.streamer());
                data.writeInt(p.frameId());
                data.writeLong(p.timestampMillis());
                data.writeInt(p.width());
                data.writeInt(p.height());
                data.writeBoolean(p.keyframe());

                // A Frame body is 1 + (1 or 17) + 21 header bytes + 4 + 4n for n tile indices + 4
                // + m for an m-byte atlas, and it must fit under `MAX_PACKET_BYTES`.
                data.writeInt(p.tileIndices().length);
                for (int tile : p.tileIndices()) {
                    data.writeInt(tile);
                }

                data.writeInt(p.atlasJpeg().length);
                data.write(p.atlasJpeg());
            }
            case StreamPacket.Placement p -> {
                data.writeByte(PLACEMENT);
                writeNullableUuid(data, p.streamer());
                data.writeBoolean(p.cinema());
                data.writeDouble(p.x());
                data.writeDouble(p.y());
                data.writeDouble(p.z());
                data.writeFloat(p.scale());
                data.writeFloat(p.yaw());
                data.writeFloat(p.tilt());
            }
            case StreamPacket.Audio p -> {
                data.writeByte(AUDIO);
                writeNullableUuid(data, p.streamer());
                data.writeInt(p.sequence());
                // Length-prefixed like the atlas; the reader rejects Opus payloads over 8192
                // bytes.
                data.writeInt(p.opus().length);
                data.write(p.opus());
            }
        }

        data.flush();

        byte[] bytes = body.toByteArray();
        // The cap applies to the body only, so up to 4 more bytes go on the wire. It matches the
        // check in `read`, so a packet this side sends is never one the reading side refuses for
        // its size.
        if (bytes.length > Protocol.MAX_PACKET_BYTES) {
            throw new IOException("Refusing to send a " + bytes.length + " byte packet");
        }

        // The wrapper is flushed but not closed, so the caller's stream stays open for the next
        // packet.
        var framed = new DataOutputStream(out);
        framed.writeInt(bytes.length);
        framed.write(bytes);
        framed.flush();
    }

    public static @Nullable StreamPacket read(InputStream in) throws IOException {
        var framed = new DataInputStream(in);

        int length;
        try {
            // An end of stream exactly at a packet boundary is a clean end and yields null. An end
            // partway through a body makes `readFully` throw, and that exception propagates.
            length = framed.readInt();
        } catch (EOFException endOfStream) {
            return null;
        }

        // Zero is rejected too, since a body must at least hold the type tag.
        if (length <= 0 || length > Protocol.MAX_PACKET_BYTES) {
            throw new IOException("Packet claims to be " + length + " bytes, refusing");
        }

        byte[] bytes = new byte[length];
        framed.readFully(bytes);

        // Parsing from the copied body means a short or malformed body fails without consuming
        // bytes that belong to the next packet.
        var data = new DataInputStream(new ByteArrayInputStream(bytes));

        return switch (data.readByte()) {
            // Java evaluates constructor arguments left to right, so the reads happen in the same
            // order the fields were written.
            case HELLO -> new StreamPacket.Hello(data.readInt(), readUuid(data), readUuid(data));
            case START_BROADCAST -> new StreamPacket.StartBroadcast(data.readBoolean(), data.readInt(), data.readInt());
            case STOP_BROADCAST -> new StreamPacket.StopBroadcast();
            case SUBSCRIBE -> new StreamPacket.Subscribe(readUuid(data));
            case UNSUBSCRIBE -> new StreamPacket.Unsubscribe(readUuid(data));
            case WELCOME -> new StreamPacket.Welcome(data.readInt());
            case BROADCAST_STARTED -> new StreamPacket.BroadcastStarted(readUuid(data), data.readBoolean(), data.readInt(), data.readInt());
            case BROADCAST_STOPPED -> new StreamPacket.BroadcastStopped(readUuid(data));
            case VIEWER_UPDATE -> readViewerUpdate(data);
            case FAILURE -> new StreamPacket.Failure(data.readUTF());
            case FRAME -> readFrame(data);
            case PLACEMENT -> new StreamPacket.Placement(readNullableUuid(data), data.readBoolean(), data.readDouble(), data.readDouble(), data.readDouble(), data.readFloat(), data.readFloat(), data.readFloat());
            case AUDIO -> readAudio(data);
            // `bytes[0]` is the tag byte that the switch has just read.
            default -> throw new IOException("Unknown packet type " + bytes[0]);
        };
    }

    private static StreamPacket readViewerUpdate(DataInputStream data) throws IOException {
        UUID streamer = readUuid(data);

        int count = data.readInt();
        // The cap bounds the array at 4096 entries, which is 64 KiB of UUIDs.
        if (count < 0 || count > 4096) {
            throw new IOException("Viewer list claims " + count + " entries");
        }

        UUID[] viewers = new UUID[count];
        for (int i = 0; i < count; i++) {
            viewers[i] = readUuid(data);
        }

        return new StreamPacket.ViewerUpdate(streamer, viewers);
    }

    private static StreamPacket readFrame(DataInputStream data) throws IOException {
        UUID streamer = readNullableUuid(data);
        int frameId = data.readInt();
        long timestamp = data.readLong();
        int width = data.readInt();
        int height = data.readInt();
        boolean keyframe = data.readBoolean();

        int tileCount = data.readInt();
        if (tileCount < 0 || tileCount > Protocol.MAX_TILES) {
            throw new IOException("Frame claims " + tileCount + " tiles");
        }

        int[] tiles = new int[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tiles[i] = data.readInt();
        }

        int jpegLength = data.readInt();
        // Checked before allocating; a length that fits the cap but runs past the body still fails
        // in `readFully`.
        if (jpegLength < 0 || jpegLength > Protocol.MAX_PACKET_BYTES) {
            throw new IOException("Frame claims a " + jpegLength + " byte image");
        }

        byte[] jpeg = new byte[jpegLength];
        data.readFully(jpeg);

        return new StreamPacket.Frame(streamer, frameId, timestamp, width, height, keyframe, tiles, jpeg);
    }

    private static StreamPacket readAudio(DataInputStream data) throws IOException {
        UUID streamer = readNullableUuid(data);
        int sequence = data.readInt();

        int length = data.readInt();
        if (length < 0 || length > 8192) {
            throw new IOException("Audio frame claims " + length + " bytes");
        }

        byte[] opus = new byte[length];
        data.readFully(opus);

        return new StreamPacket.Audio(streamer, sequence, opus);
    }

    /**
     * Writes 16 bytes, most significant half first, which is the order `readUuid` rebuilds.
     */
    private static void writeUuid(DataOutputStream out, UUID uuid) throws IOException {
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static void writeNullableUuid(DataOutputStream out, @Nullable UUID uuid) throws IOException {
        out.writeBoolean(uuid != null);
        if (uuid != null) {
            writeUuid(out, uuid);
        }
    }

    private static @Nullable UUID readNullableUuid(DataInputStream in) throws IOException {
        return in.readBoolean() ? readUuid(in) : null;
    }
}
