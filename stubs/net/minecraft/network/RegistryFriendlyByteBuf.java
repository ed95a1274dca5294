package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the game's packet buffer, with its wire format: VarInts of seven bits a byte,
 * strings as UTF-8 after a VarInt length, ids as two longs. Written first, then read from the start.
 */
public class RegistryFriendlyByteBuf {

    private static final int MAX_STRING = 32767;

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteBuffer reading;

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = reader().get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public void writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING * 3) throw new IllegalArgumentException("String too big");
        writeVarInt(bytes.length);
        written.writeBytes(bytes);
    }

    public String readUtf() {
        int length = readVarInt();
        if (length < 0 || length > MAX_STRING * 3) throw new IllegalArgumentException("String too big");
        byte[] bytes = new byte[length];
        reader().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void writeUUID(UUID uuid) {
        written.writeBytes(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array());
    }

    public UUID readUUID() {
        return new UUID(reader().getLong(), reader().getLong());
    }

    /**
     * The written bytes are copied once, at the first read, so anything written afterwards is
     * never read back, unlike the game's buffer.
     */
    private ByteBuffer reader() {
        if (reading == null) reading = ByteBuffer.wrap(written.toByteArray());
        return reading;
    }
}
