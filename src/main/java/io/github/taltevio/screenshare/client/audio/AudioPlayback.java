package io.github.taltevio.screenshare.client.audio;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.audiochannel.ClientStaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import io.github.taltevio.screenshare.ScreenSharePlugin;
import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Plays the sound of the broadcasts being watched, through voice chat's own audio output. */
public final class AudioPlayback {

    /**
     * Opus decoding carries state from packet to packet, so each streamer keeps a decoder of their
     * own, and a channel of their own so streams do not cut into each other.
     */
    private static final Map<UUID, OpusDecoder> decoders = new ConcurrentHashMap<>();
    private static final Map<UUID, ClientStaticAudioChannel> channels = new ConcurrentHashMap<>();

    private AudioPlayback() {
    }

    public static void register() {
        ClientRelay.addListener(new ClientRelay.Listener() {
            @Override
            public void onAudio(StreamPacket.Audio audio) {
                play(audio);
            }
        });
    }

    private static void play(StreamPacket.Audio audio) {
        VoicechatClientApi api = ScreenSharePlugin.clientApi();
        // The relay stamps every packet it forwards; without voice chat there is nothing to play on.
        if (api == null || audio.streamer() == null) return;
        short[] samples = decoders.computeIfAbsent(audio.streamer(), streamer -> api.createDecoder()).decode(audio.opus());
        channels.computeIfAbsent(audio.streamer(), api::createStaticAudioChannel).play(samples);
    }

    public static void clear() {
        decoders.values().forEach(OpusDecoder::close);
        decoders.clear();
        channels.clear();
    }
}
