package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

/** Stand-in for the voice chat API's event: the voice chat client is ready. */
@FunctionalInterface
public interface ClientVoicechatInitializationEvent {

    VoicechatClientApi getVoicechat();
}
