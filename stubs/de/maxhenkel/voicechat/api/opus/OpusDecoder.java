package de.maxhenkel.voicechat.api.opus;

/** Stand-in for the voice chat API's Opus decoder: one packet to 48 kHz mono samples. */
public interface OpusDecoder extends AutoCloseable {

    short[] decode(byte[] opus);

    @Override
    void close();
}
