package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.ClientStaticAudioChannel;

import java.util.UUID;

/** Stand-in for the Simple Voice Chat client API: audio channels that play on this client. */
public interface VoicechatClientApi extends VoicechatApi {

    ClientStaticAudioChannel createStaticAudioChannel(UUID id);
}
