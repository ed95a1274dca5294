package de.maxhenkel.voicechat.api;

import org.jetbrains.annotations.Nullable;

/** Stand-in for a player's voice chat connection: the group it is in. */
public interface VoicechatConnection {

    boolean isInGroup();

    @Nullable
    Group getGroup();
}
