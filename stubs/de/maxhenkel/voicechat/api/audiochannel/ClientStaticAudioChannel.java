package de.maxhenkel.voicechat.api.audiochannel;

/** Stand-in for the voice chat API's client audio channel. */
public interface ClientStaticAudioChannel {

    void play(short[] samples);
}
