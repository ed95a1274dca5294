package io.github.taltevio.screenshare.client.net;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.CinemaPlacement;
import io.github.taltevio.screenshare.net.RelayHandshakePayload;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The client's end of the screen share relay.
 *
 * <p>Opens the connection when the server offers it, keeps a list of who is broadcasting, and hands
 * incoming video and audio off to the registered listeners. Nothing here schedules work itself;
 * {@link RelayClient} runs its own threads and this class just reacts to what they receive.</p>
 */
public final class ClientRelay {

    /** A broadcast the server has announced, as far as the viewer list needs to know it. */
    public record KnownBroadcast(UUID streamer, boolean groupOnly, int width, int height) {}

    /** Callback for the display layer. Defaults mean a listener can implement only what it uses. */
    public interface Listener {

        default void onBroadcastsChanged() {}

        default void onFrame(StreamPacket.Frame frame) {}

        /** The full set of viewers for one broadcast changed. */
        default void onViewersChanged(UUID streamer, UUID[] viewers) {}

        default void onViewerJoined(UUID viewer) {}

        default void onAudio(StreamPacket.Audio audio) {}

        /** The relay reported that our own broadcast stopped. */
        default void onOwnBroadcastStopped() {}

        default void onFailure(String reason) {}
    }

    /**
     * Listeners are called from the relay reader thread while others may be added, so iteration
     * must tolerate concurrent adds.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written on the relay reader thread and read from other threads, hence concurrent maps.
     */
    private static final Map<UUID, KnownBroadcast> broadcasts = new ConcurrentHashMap<>();

    /** Cinema display settings for each broadcast, where one has been shared. */
    private static final Map<UUID, CinemaPlacement> placements = new ConcurrentHashMap<>();

    @Nullable
    private static RelayHandshakePayload handshake;

    @Nullable
    private static RelayClient client;

    private ClientRelay() {}

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Called when the server says screen share is available. */
    public static void onHandshake(RelayHandshakePayload payload) {
        handshake = payload;
        VoiceChatScreenShare.LOGGER.info("Screen sharing available on port {}", payload.port());
        connect();
    }

    /** Called when the player leaves a server: drops every connection and forgets what it was told. */
    public static void onLeftServer() {
        disconnect();
        handshake = null;
        broadcasts.clear();
        placements.clear();
    }

    /**
     * The shared display settings for {@code streamer}'s broadcast, or {@code null} when none has
     * been shared.
     */
    @Nullable
    public static CinemaPlacement placementOf(UUID streamer) {
        return placements.get(streamer);
    }

    public static boolean isAvailable() {
        return handshake != null;
    }

    public static boolean isConnected() {
        return client != null && client.isConnected();
    }

    public static List<KnownBroadcast> broadcasts() {
        // A snapshot, so callers never see the map change under them.
        return List.copyOf(broadcasts.values());
    }

    @Nullable
    public static KnownBroadcast broadcastOf(UUID streamer) {
        return broadcasts.get(streamer);
    }

    /**
     * Connects to the relay.
     *
     * @return {@code true} if a client is connected or was already present
     */
    public static boolean connect() {
        // Read once, so the rest of the method works on one payload even if the field is replaced
        // meanwhile.
        RelayHandshakePayload payload = handshake;
        if (payload == null) {
            return false;
        }
        // A client that exists but has not had its Welcome yet still counts as success;
        // isConnected() stays false until then.
        if (client != null) {
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        UUID player = minecraft.getUser().getProfileId();
        // A blank host in the handshake means the relay sits on the same host as the game server.
        String host = payload.host().isBlank() ? currentServerHost() : payload.host();
        if (host == null) {
            VoiceChatScreenShare.LOGGER.warn("Cannot work out which host to reach the relay on");
            return false;
        }

        RelayClient connecting = new RelayClient(new RelayListener());
        try {
            connecting.connect(host, payload.port(), player, payload.secret());
            // Stored only after connect() returns, so after an IOException nothing is kept and a
            // later call tries again.
            client = connecting;
            return true;
        } catch (IOException e) {
            VoiceChatScreenShare.LOGGER.warn("Could not reach the screen share relay at {}:{} — {}",
                    host, payload.port(), e.getMessage());
            notifyFailure("Could not reach the screen share relay");
            return false;
        }
    }

    public static void disconnect() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    @Nullable
    public static RelayClient client() {
        return client;
    }

    // ---- network receive -------------------------------------------------

    /** Dispatches packets from the relay to the state here and to the listeners. */
    private static final class RelayListener implements RelayClient.Listener {

        @Override
        public void onConnected() {
            VoiceChatScreenShare.LOGGER.info("Connected to the screen share relay");
        }

        @Override
        public void onPacket(StreamPacket packet) {
            switch (packet) {
                case StreamPacket.BroadcastStarted p -> {
                    broadcasts.put(p.streamer(),
                            new KnownBroadcast(p.streamer(), p.groupOnly(), p.width(), p.height()));
                    listeners.forEach(Listener::onBroadcastsChanged);
                }
                case StreamPacket.BroadcastStopped p -> {
                    broadcasts.remove(p.streamer());
                    // The cinema settings go with the broadcast, so they do not outlive it.
                    placements.remove(p.streamer());
                    // localPlayer() may return null; equals then gives false and no own-broadcast
                    // notice is sent.
                    if (p.streamer().equals(localPlayer())) {
                        listeners.forEach(Listener::onOwnBroadcastStopped);
                    }
                    listeners.forEach(Listener::onBroadcastsChanged);
                }
                case StreamPacket.Placement p -> {
                    // A placement that is not cinema clears any stored settings for that streamer.
                    if (p.cinema()) {
                        placements.put(p.streamer(),
                                new CinemaPlacement(new Vec3(p.x(), p.y(), p.z()),
                                        p.scale(), p.yaw(), p.tilt()));
                    } else {
                        placements.remove(p.streamer());
                    }
                }
                case StreamPacket.Frame frame -> listeners.forEach(listener -> listener.onFrame(frame));
                case StreamPacket.Audio audio -> listeners.forEach(listener -> listener.onAudio(audio));
                // The streamer id carried by an incoming Subscribe is passed on as the joining
                // viewer.
                case StreamPacket.Subscribe p -> listeners.forEach(listener -> listener.onViewerJoined(p.streamer()));
                case StreamPacket.ViewerUpdate p ->
                        listeners.forEach(listener -> listener.onViewersChanged(p.streamer(), p.viewers()));
                case StreamPacket.Failure p -> {
                    VoiceChatScreenShare.LOGGER.warn("Relay refused: {}", p.reason());
                    notifyFailure(p.reason());
                }
                default -> {
                    // Other packets need no handling here.
                }
            }
        }

        @Override
        public void onDisconnected(@Nullable String reason) {
            // Only broadcasts are forgotten here; the handshake and placements stay, so connect()
            // can open a new client.
            broadcasts.clear();
            // Clearing the field is what lets a later connect() build a fresh client instead of
            // returning early.
            client = null;
            listeners.forEach(Listener::onBroadcastsChanged);
            if (reason != null) {
                VoiceChatScreenShare.LOGGER.info("Screen share relay disconnected: {}", reason);
            }
        }
    }

    // ---- helpers ---------------------------------------------------------

    @Nullable
    private static UUID localPlayer() {
        return Minecraft.getInstance().getUser().getProfileId();
    }

    @Nullable
    private static String currentServerHost() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return null;
        }
        SocketAddress address = connection.getConnection().getRemoteAddress();
        if (address instanceof InetSocketAddress inet) {
            // getHostString gives the host as written or the address literal, without a reverse
            // lookup.
            return inet.getHostString();
        }
        // Not a network address (e.g. an in-process connection): fall back to loopback.
        return "127.0.0.1";
    }

    private static void notifyFailure(String reason) {
        for (Listener listener : listeners) {
            listener.onFailure(reason);
        }
    }
}
