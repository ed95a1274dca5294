/*
 * Client-side set of streamer UUIDs the local player has hidden, held in a concurrent set so it
 * can be read and changed from different threads. Hiding also stops watching that stream; showing
 * only removes the mark and does not start watching again.
 */
package io.github.taltevio.screenshare.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Broadcasts the local player has chosen not to see.
 */
public final class HiddenStreamers {

    private static final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    private HiddenStreamers() {
    }

    public static boolean isHidden(UUID streamer) {
        return hidden.contains(streamer);
    }

    public static void hide(UUID streamer) {
        hidden.add(streamer);
        // Stop watching it as well, freeing the subscription.
        RemoteBroadcasts.unwatch(streamer);
    }

    public static void show(UUID streamer) {
        hidden.remove(streamer);
    }

    public static void toggle(UUID streamer) {
        if (isHidden(streamer)) {
            show(streamer);
        } else {
            hide(streamer);
        }
    }

    public static Set<UUID> all() {
        // Returns an unmodifiable snapshot, so later hides and shows do not change it.
        return Set.copyOf(hidden);
    }
}
