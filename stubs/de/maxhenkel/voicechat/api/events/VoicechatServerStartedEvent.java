package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

/** Stand-in for the voice chat API's event: the voice chat server has started. */
@FunctionalInterface
public interface VoicechatServerStartedEvent {

    VoicechatServerApi getVoicechat();
}
