/*
 * Implements the relay's access rules from the live config and the voice chat API. A player's
 * group comes from their voice chat connection; with no API yet, no connection or no group, the
 * player counts as ungrouped. The config is held in a volatile field so updateConfig can swap it
 * while relay threads read it.
 */
package io.github.taltevio.screenshare;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import io.github.taltevio.screenshare.net.RelayPolicy;

import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Decides who may see which broadcast, using voice chat's own notion of it. Group membership is answered by the voice chat API; everything else
 * is a rule the server admin sets.
 */
public class VoicechatRelayPolicy implements RelayPolicy {

    /**
     * Read on each call rather than once, so an API handle set after construction is picked up.
     */
    private final Supplier<@Nullable VoicechatServerApi> voicechat;
    private volatile ServerConfig config;

    public VoicechatRelayPolicy(Supplier<@Nullable VoicechatServerApi> voicechat, ServerConfig config) {
        this.voicechat = voicechat;
        this.config = config;
    }

    public void updateConfig(ServerConfig config) {
        this.config = config;
    }

    @Override
    public boolean isSameGroup(UUID a, UUID b) {
        VoicechatServerApi api = voicechat.get();
        if (api == null) {
            // Without a voice chat server, nobody shares a group.
            return false;
        }
        UUID groupA = groupOf(api, a);
        // Two ungrouped players never count as the same group, because a null group for a returns
        // false before any comparison.
        return groupA != null && groupA.equals(groupOf(api, b));
    }

    @Override
    public boolean mayBroadcast(UUID player, boolean groupOnly) {
        if (!config.enabled()) {
            return false;
        }
        // When admins restrict sharing to groups, any whole-server request is refused whatever the
        // player's group.
        if (config.groupBroadcastsOnly() && !groupOnly) {
            return false;
        }
        // A group broadcast with no group is not a group broadcast.
        return !groupOnly || groupOf(player) != null;
    }

    @Override
    public int maxSubscriptionsPerViewer() {
        return config.maxSubscriptionsPerViewer();
    }

    @Override
    public int maxBroadcastHeight() {
        return config.maxHeight();
    }

    private @Nullable UUID groupOf(UUID player) {
        VoicechatServerApi api = voicechat.get();
        return api == null ? null : groupOf(api, player);
    }

    private static @Nullable UUID groupOf(VoicechatServerApi api, UUID player) {
        VoicechatConnection connection = api.getConnectionOf(player);
        if (connection == null || !connection.isInGroup()) {
            return null;
        }
        Group group = connection.getGroup();
        // isInGroup is checked first, and a null group is still treated as ungrouped.
        return group == null ? null : group.getId();
    }
}
