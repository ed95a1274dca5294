/*
 * Decisions a relay can ask for: whether two players share a group, whether a player may broadcast
 * (optionally limited to their group), how many streams one viewer may subscribe to, and a maximum
 * broadcast height, which defaults to 1080.
 */
package io.github.taltevio.screenshare.net;

import java.util.UUID;

public interface RelayPolicy {

    boolean isSameGroup(UUID first, UUID second);

    boolean mayBroadcast(UUID player, boolean groupOnly);

    int maxSubscriptionsPerViewer();

    default int maxBroadcastHeight() {
        return 1080;
    }

    /**
     * Allows everything: every pair of players counts as the same group, every player may
     * broadcast, and each viewer may hold 2 subscriptions.
     */
    static RelayPolicy permissive() {
        return new RelayPolicy() {

            @Override
            public boolean isSameGroup(UUID first, UUID second) {
                return true;
            }

            @Override
            public boolean mayBroadcast(UUID player, boolean groupOnly) {
                return true;
            }

            @Override
            public int maxSubscriptionsPerViewer() {
                return 2;
            }
        };
    }
}
