package de.maxhenkel.voicechat.api;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the Simple Voice Chat server API: each player's voice connection. */
public interface VoicechatServerApi extends VoicechatApi {

    @Nullable
    VoicechatConnection getConnectionOf(UUID player);
}
