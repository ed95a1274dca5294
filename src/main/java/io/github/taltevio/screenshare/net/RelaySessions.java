package io.github.taltevio.screenshare.net;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Who may see whom, and which broadcasts are active.
 *
 * <p>This holds the rules rather than the connections.
 */
public class RelaySessions {
    private final RelayPolicy policy;

    /** An announced broadcast. */
    public record Broadcast(UUID streamer, boolean groupOnly, int width, int height) {
    }

    /** Active broadcasts by streamer. */
    private final Map<UUID, Broadcast> broadcasts = new ConcurrentHashMap<>();

    /** Viewers of each streamer -- used when frames come in to know who gets them. */
    private final Map<UUID, Set<UUID>> viewersByStreamer = new ConcurrentHashMap<>();

    /** Streamers each viewer is watching -- used to unwind on disconnect. */
    private final Map<UUID, Set<UUID>> streamersByViewer = new ConcurrentHashMap<>();

    public RelaySessions(RelayPolicy policy) {
        this.policy = policy;
    }

    /**
     * Try to start a broadcast.
     *
     * @return null when it may go ahead, otherwise why not
     */
    public @Nullable String startBroadcast(UUID streamer, boolean groupOnly, int width, int height) {
        // The policy is checked first, so a disallowed player gets that reason whatever size they
        // ask for.
        if (!policy.mayBroadcast(streamer, groupOnly)) return "Broadcasting is not allowed here";
        // Both sides must be 1 to 4096. For example, 5000x100 is refused here. The policy cap
        // applies after this: with a cap of 720, a 1920x1080 broadcast is refused.
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096) {
            return "Refusing a " + width + "x" + height + " broadcast";
        }
        if (height > policy.maxBroadcastHeight()) {
            return "This server allows at most " + policy.maxBroadcastHeight() + "p";
        }
        // Replaces any earlier broadcast by the same streamer. Existing viewers stay subscribed.
        broadcasts.put(streamer, new Broadcast(streamer, groupOnly, width, height));
        return null;
    }

    /**
     * End a broadcast. Returns who was watching it, so they can be told.
     */
    public Set<UUID> stopBroadcast(UUID streamer) {
        broadcasts.remove(streamer);
        Set<UUID> viewers = viewersByStreamer.remove(streamer);
        // A broadcast that nobody watched returns an empty set.
        if (viewers == null) return Set.of();
        for (UUID viewer : viewers) {
            Set<UUID> watching = streamersByViewer.get(viewer);
            if (watching != null) watching.remove(streamer);
        }
        return viewers;
    }

    /**
     * Try to watch someone.
     *
     * @return null when it may go ahead, otherwise why not
     */
    public @Nullable String subscribe(UUID viewer, UUID streamer) {
        // Refusals are checked in order: not broadcasting, self, then group.
        Broadcast broadcast = broadcasts.get(streamer);
        if (broadcast == null) return "That player is not broadcasting";
        if (viewer.equals(streamer)) return "You cannot watch your own broadcast";
        if (broadcast.groupOnly() && !policy.isSameGroup(viewer, streamer)) {
            return "That broadcast is only for their voice group";
        }

        var watching = streamersByViewer.computeIfAbsent(viewer, k -> concurrentSet());
        // A streamer already being watched does not count against the limit. With a limit of 3,
        // watching 3 including X, subscribing to X again still succeeds.
        if (!watching.contains(streamer) && watching.size() >= policy.maxSubscriptionsPerViewer()) {
            return "You are already watching " + watching.size() + " broadcasts";
        }

        // Both maps are updated, so each stays the mirror of the other.
        watching.add(streamer);
        viewersByStreamer.computeIfAbsent(streamer, k -> concurrentSet()).add(viewer);
        // A stopBroadcast on another thread since the check above may have missed this viewer,
        // so the subscription is undone and refused as if it had come after the stop.
        if (!broadcasts.containsKey(streamer)) {
            unsubscribe(viewer, streamer);
            return "That player is not broadcasting";
        }
        return null;
    }

    /** Stop watching one broadcast. */
    public void unsubscribe(UUID viewer, UUID streamer) {
        Set<UUID> viewers = viewersByStreamer.get(streamer);
        if (viewers != null) viewers.remove(viewer);
        Set<UUID> watching = streamersByViewer.get(viewer);
        if (watching != null) watching.remove(streamer);
    }

    /**
     * Forget a player: end their broadcast and everything they were
     * watching.
     */
    public void disconnect(UUID player) {
        // This clears the player as a streamer first, then as a viewer.
        stopBroadcast(player);
        Set<UUID> watching = streamersByViewer.remove(player);
        if (watching != null) {
            for (UUID streamer : watching) {
                Set<UUID> viewers = viewersByStreamer.get(streamer);
                if (viewers != null) viewers.remove(player);
            }
        }
    }

    /** Who is watching this streamer right now. */
    public Set<UUID> viewersOf(UUID streamer) {
        Set<UUID> viewers = viewersByStreamer.get(streamer);
        // The copy lets callers iterate while the live set keeps changing.
        return viewers == null ? Set.of() : Set.copyOf(viewers);
    }

    /** What this player is watching right now. */
    public Set<UUID> watching(UUID viewer) {
        Set<UUID> streamers = streamersByViewer.get(viewer);
        return streamers == null ? Set.of() : Set.copyOf(streamers);
    }

    /** The broadcast for this streamer, if there is one. */
    public @Nullable Broadcast broadcastOf(UUID streamer) {
        return broadcasts.get(streamer);
    }

    public boolean isBroadcasting(UUID streamer) {
        return broadcasts.containsKey(streamer);
    }

    /**
     * Every broadcast this viewer may watch — used to tell someone joining
     * the relay what is already on.
     */
    public List<Broadcast> visibleTo(UUID viewer) {
        var visible = new ArrayList<Broadcast>();
        for (Broadcast broadcast : broadcasts.values()) {
            if (broadcast.streamer().equals(viewer)) continue;
            if (broadcast.groupOnly() && !policy.isSameGroup(viewer, broadcast.streamer())) continue;
            visible.add(broadcast);
        }
        return visible;
    }

    /**
     * These sets are changed from many connection threads at once.
     */
    private static Set<UUID> concurrentSet() {
        return ConcurrentHashMap.newKeySet();
    }

    /**
     * Every streamer currently broadcasting, as a copy. The relay walks this
     * when re-checking groups, to take off air anyone whose broadcast no
     * longer qualifies.
     */
    public Set<UUID> streamers() {
        // The copy lets callers end broadcasts while looping over it.
        return new HashSet<>(broadcasts.keySet());
    }
}
