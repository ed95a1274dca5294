/*
 * Shared constants for the relay protocol: a version number, a default port, and the limits
 * `PacketCodec` enforces, which are a 4 MiB (4,194,304-byte) cap on packet bodies and a cap of
 * 4096 tile indices per frame.
 */
package io.github.taltevio.screenshare.net;

public final class Protocol {

    public static final int VERSION = 1;

    public static final int DEFAULT_PORT = 24455;

    public static final int MAX_PACKET_BYTES = 4 * 1024 * 1024;

    public static final int MAX_TILES = 4096;

    private Protocol() {
    }
}
