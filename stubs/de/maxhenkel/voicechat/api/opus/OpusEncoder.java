package de.maxhenkel.voicechat.api.opus;

/** Stand-in for the voice chat API's Opus encoder: one 20 ms frame of 48 kHz mono samples a call. */
public interface OpusEncoder extends AutoCloseable {

    byte[] encode(short[] samples);

    @Override
    void close();
}
