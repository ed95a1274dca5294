/*
 * Writes packets with PacketCodec.write into one buffer and reads them back with PacketCodec.read,
 * one packet per call and in write order. Packets with only plain fields are compared whole. Those
 * that hold arrays are checked field by field with assertArrayEquals. The body helper builds a
 * frame by hand: a four-byte length, a one-byte tag and big-endian ints. This shows that read
 * refuses unknown tags, a zero or oversized length, truncated input and counts above the
 * protocol's limits, and that write refuses an oversized packet.
 */
package io.github.taltevio.screenshare.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketCodecTest {

    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    private static byte[] bytes(StreamPacket... packets) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All packets go into one byte array back to back, so the reads below also test where each
        // packet ends.
        for (StreamPacket packet : packets) PacketCodec.write(out, packet);
        return out.toByteArray();
    }

    /** A framed body written by hand: the length, then the tag and the fields. */
    private static ByteArrayInputStream body(int length, int tag, int... ints) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The claimed length need not match the bytes that follow, so the tests can reach a length
        // check, a count check or a short read on purpose.
        data.writeInt(length);
        data.writeByte(tag);
        for (int value : ints) data.writeInt(value);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    void everyPacketComesBackAsItWasWritten() throws IOException {
        List<StreamPacket> packets = List.of(new StreamPacket.Hello(1, A, B), new StreamPacket.StartBroadcast(true, 1280, 720),
                new StreamPacket.StopBroadcast(), new StreamPacket.Subscribe(A), new StreamPacket.Unsubscribe(B),
                new StreamPacket.Welcome(1), new StreamPacket.BroadcastStarted(A, false, 854, 480),
                new StreamPacket.BroadcastStopped(A), new StreamPacket.Failure("Nein \u00e9"),
                new StreamPacket.Placement(null, true, 1.5, -2, 3, 2f, 90f, -10f), new StreamPacket.Placement(A, false, 0, 0, 0, 0, 0, 0));
        var in = new ByteArrayInputStream(bytes(packets.toArray(StreamPacket[]::new)));
        // Each read must return the next packet exactly as written, including a null streamer, the
        // non-ASCII text and negative numbers.
        for (StreamPacket packet : packets) assertEquals(packet, PacketCodec.read(in));

        in = new ByteArrayInputStream(bytes(new StreamPacket.ViewerUpdate(A, new UUID[] {A, B}),
                new StreamPacket.Frame(B, 3, 99L, 64, 32, true, new int[] {0, 5}, new byte[] {7, 8, 9}),
                new StreamPacket.Audio(null, 4, new byte[] {1, 2})));
        assertArrayEquals(new UUID[] {A, B}, ((StreamPacket.ViewerUpdate) PacketCodec.read(in)).viewers());
        var frame = (StreamPacket.Frame) PacketCodec.read(in);
        assertEquals(List.of(B, 3, 99L, 64, 32, true), List.of(frame.streamer(), frame.frameId(), frame.timestampMillis(), frame.width(), frame.height(), frame.keyframe()));
        assertArrayEquals(new int[] {0, 5}, frame.tileIndices());
        assertArrayEquals(new byte[] {7, 8, 9}, frame.atlasJpeg());
        var audio = (StreamPacket.Audio) PacketCodec.read(in);
        assertNull(audio.streamer());
        assertArrayEquals(new byte[] {1, 2}, audio.opus());
        // A stream that ends cleanly between packets gives null, while one that ends inside a
        // packet throws EOFException.
        assertNull(PacketCodec.read(in), "the peer closed between packets");
    }

    @Test
    void malformedOrOversizedPacketsAreRefused() throws IOException {
        // An unknown tag is refused with a message that names it.
        assertEquals("Unknown packet type 99", assertThrows(IOException.class, () -> PacketCodec.read(body(1, 99))).getMessage());
        assertThrows(IOException.class, () -> PacketCodec.read(body(0, 6)));
        // A length one byte over MAX_PACKET_BYTES is refused.
        assertThrows(IOException.class, () -> PacketCodec.read(body(Protocol.MAX_PACKET_BYTES + 1, 6)));
        // The length claims 40 bytes but only the tag follows, so reading runs off the end.
        assertThrows(EOFException.class, () -> PacketCodec.read(body(40, 6)));
        // A viewer list of 4097 ids, a frame of too many tiles, an image or Opus frame too large.
        assertThrows(IOException.class, () -> PacketCodec.read(body(25, 9, 0, 0, 0, 0, 4097)));
        assertThrows(IOException.class, () -> PacketCodec.read(body(30, 11, 0, 0, 0, 0, 0, Protocol.MAX_TILES + 1)));
        assertThrows(IOException.class, () -> PacketCodec.read(body(10, 13, 0, 8193)));
        // The atlas alone is MAX_PACKET_BYTES long, so with its header the frame cannot fit in one
        // packet.
        var huge = new StreamPacket.Frame(null, 0, 0, 1, 1, true, new int[0], new byte[Protocol.MAX_PACKET_BYTES]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertThrows(IOException.class, () -> PacketCodec.write(out, huge));
        // Write refuses the packet before sending any byte, so the stream is never left holding
        // half a packet.
        assertEquals(0, out.size());
    }
}
