package io.github.taltevio.screenshare.net;

import io.github.taltevio.screenshare.VoiceChatScreenShare;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.Nullable;

/**
 * The screen share relay.
 *
 * <p>It routes and it does not decide. Whether a player may broadcast at all
 * and whether two players may see each other's screens is always the
 * server's call, through {@link RelayPolicy}; this class is told the answer
 * at the moment it matters.
 */
public class RelayServer {
    /**
     * The same policy object is handed to the sessions, so the rule checks there and the group
     * checks here give the same answers.
     */
    private final RelayPolicy policy;
    private final RelaySessions sessions;

    /**
     * Connected, authenticated players by their player uuid. A player has one
     * connection at a time; a second hello from the same uuid evicts the
     * first.
     */
    private final Map<UUID, RelayConnection> connections = new ConcurrentHashMap<>();

    /** The secret a player's connection must present, issued by the server. */
    private final Map<UUID, UUID> secrets = new ConcurrentHashMap<>();

    private @Nullable ServerSocket serverSocket;
    private @Nullable ExecutorService executor;
    private volatile boolean running;

    /**
     * The sessions are built from this policy and not passed in, so refusals from startBroadcast
     * and subscribe follow the same rules as reevaluateGroups and announce.
     */
    public RelayServer(RelayPolicy policy) {
        this.policy = policy;
        this.sessions = new RelaySessions(policy);
    }

    /**
     * Start listening.
     *
     * @throws IOException when the port cannot be bound
     */
    public void start(int port) throws IOException {
        // A second start is refused. If the bind fails, running stays false and start may be tried
        // again.
        if (running) throw new IllegalStateException("Relay is already running");
        serverSocket = new ServerSocket(port);
        // Every connection takes two tasks, a reader and a writer, and the accept loop takes one
        // more.
        executor = Executors.newVirtualThreadPerTaskExecutor();
        // This must be set before acceptLoop is submitted, or the loop would see false and return
        // at once.
        running = true;
        executor.submit(this::acceptLoop);
        VoiceChatScreenShare.LOGGER.info("Screen share relay listening on port {}", port);
    }

    /** Stop listening, close every connection. */
    public void stop() {
        // This is cleared before the socket closes, so the accept loop treats the resulting
        // exception as a stop and does not log a warning.
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        for (var connection : connections.values()) connection.close();
        connections.clear();
        secrets.clear();
        // shutdownNow interrupts the tasks still running on the executor.
        if (executor != null) executor.shutdownNow();
        VoiceChatScreenShare.LOGGER.info("Screen share relay stopped");
    }

    /**
     * Issue (or reissue) a player's relay secret. Knowing it is what makes a
     * connection theirs.
     */
    public UUID issueSecret(UUID player) {
        // put replaces any earlier secret, so only the newest one passes a later Hello. A
        // connection that is already authenticated is left open.
        UUID secret = UUID.randomUUID();
        secrets.put(player, secret);
        return secret;
    }

    /**
     * Forget a player entirely: close their connection and end their
     * broadcast.
     */
    public void revokePlayer(UUID player) {
        // The secret goes first, so a Hello that arrives during the teardown can no longer
        // authenticate.
        secrets.remove(player);
        var connection = connections.remove(player);
        if (connection != null) connection.close();
        leaveSessions(player);
    }

    public RelaySessions sessions() {
        return sessions;
    }

    /**
     * Re-check every group-only broadcast and every subscription to it
     * against the voice groups as they are now.
     */
    public void reevaluateGroups() {
        // Broadcasts first: a streamer who may no longer broadcast to a group
        // is taken off air, which tells everyone it stopped.
        for (var streamer : sessions.streamers()) {
            // streamers() is a copy, so a broadcast may have ended since it was taken.
            var broadcast = sessions.broadcastOf(streamer);
            if (broadcast == null) continue;
            // Only group-only broadcasts are checked again. Open broadcasts are left as they are.
            if (broadcast.groupOnly() && !policy.mayBroadcast(streamer, true)) {
                endBroadcast(streamer);
            }
        }

        // This takes a fresh copy, so broadcasts ended in the first pass are skipped.
        for (var streamer : sessions.streamers()) {
            var broadcast = sessions.broadcastOf(streamer);
            if (broadcast == null || !broadcast.groupOnly()) continue;

            for (var entry : connections.entrySet()) {
                UUID viewer = entry.getKey();
                if (viewer.equals(streamer)) continue;

                // BroadcastStarted is sent on every call. A player who newly shares the group
                // learns of the stream, and viewers already told get it again.
                if (policy.isSameGroup(viewer, streamer)) {
                    entry.getValue().send(new StreamPacket.BroadcastStarted(
                            streamer, true, broadcast.width(), broadcast.height()));
                } else {
                    // Every viewer outside the group is told it stopped. Only actual subscribers
                    // are unsubscribed, and only then is the streamer sent a new viewer list.
                    entry.getValue().send(new StreamPacket.BroadcastStopped(streamer));
                    if (sessions.viewersOf(streamer).contains(viewer)) {
                        sessions.unsubscribe(viewer, streamer);
                        notifyViewers(streamer);
                    }
                }
            }
        }
    }

    /** The port actually bound — differs from the requested one when 0 was asked. */
    public int port() {
        // Returns -1 before start has bound a socket.
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    // -----------------------------------------------------------------------
    // Connection handling
    // -----------------------------------------------------------------------

    private void acceptLoop() {
        // The field is read once, so the loop keeps working with the socket it started on.
        ServerSocket listener = serverSocket;
        while (running && listener != null && !listener.isClosed()) {
            try {
                var socket = listener.accept();
                try {
                    // Nagle batching is turned off, so small control packets and frames are sent
                    // without delay.
                    socket.setTcpNoDelay(true);
                } catch (IOException e) {
                    // A client that reset its connection at once is dropped alone; the loop goes
                    // on accepting.
                    socket.close();
                    continue;
                }
                var connection = new RelayConnection(socket);

                // Writing runs in its own task, so a slow send does not hold up reading from the
                // same socket.
                executor.submit(connection::writeLoop);
                executor.submit(() -> {
                    connection.readLoop(this::handle);
                    // This runs once readLoop returns, to drop the connection's player from the
                    // maps and sessions.
                    onDisconnected(connection);
                });
            } catch (IOException e) {
                // Any IOException from accept ends the accept loop. It is logged only while still
                // running, because stop() closing the socket also lands here.
                if (running) {
                    VoiceChatScreenShare.LOGGER.warn("Relay stopped accepting connections: {}", e.getMessage());
                }
                return;
            }
        }
    }

    private void handle(RelayConnection connection, StreamPacket packet) {
        // Until a Hello is accepted, any other packet closes the connection with a Failure.
        if (!connection.isAuthenticated()) {
            if (packet instanceof StreamPacket.Hello hello) {
                authenticate(connection, hello);
            } else {
                connection.sendAndClose(new StreamPacket.Failure("Say hello first"));
            }
            return;
        }

        UUID player = connection.player();
        // Packets that only the relay sends, such as Welcome or Failure, fall through to default
        // and are ignored.
        switch (packet) {
            case StreamPacket.StartBroadcast p -> beginBroadcast(connection, player, p);
            case StreamPacket.StopBroadcast ignored -> endBroadcast(player);
            case StreamPacket.Frame frame -> forwardFrame(player, frame);
            case StreamPacket.Placement placement -> forwardPlacement(player, placement);
            case StreamPacket.Audio audio -> forwardAudio(player, audio);
            case StreamPacket.Subscribe p -> subscribe(connection, player, p.streamer());
            case StreamPacket.Unsubscribe p -> {
                sessions.unsubscribe(player, p.streamer());
                notifyViewers(p.streamer());
            }
            default -> VoiceChatScreenShare.LOGGER.debug(
                    "Ignoring {} from a client", packet.getClass().getSimpleName());
        }
    }

    private void authenticate(RelayConnection connection, StreamPacket.Hello hello) {
        // The version checked here must match the one sent back in Welcome.
        if (hello.protocolVersion() != Protocol.VERSION) {
            connection.sendAndClose(new StreamPacket.Failure(
                    "This server runs a different version of the screen share mod"));
            return;
        }

        UUID expected = secrets.get(hello.player());
        // A player with no issued secret gets the same reply as one with a wrong secret.
        if (expected == null || !expected.equals(hello.secret())) {
            connection.sendAndClose(new StreamPacket.Failure("Not authorised"));
            return;
        }

        connection.bindPlayer(hello.player());
        // This replaces any earlier connection for the player. The old connection's onDisconnected
        // uses remove(key, value), so it cannot take out this new entry.
        var previous = connections.put(hello.player(), connection);
        if (previous != null) previous.close();

        // Welcome goes out before the late-joiner announcements.
        connection.send(new StreamPacket.Welcome(Protocol.VERSION));

        // Tell a late joiner about the streams they are allowed to see.
        for (var broadcast : sessions.visibleTo(hello.player())) {
            connection.send(new StreamPacket.BroadcastStarted(
                    broadcast.streamer(), broadcast.groupOnly(), broadcast.width(), broadcast.height()));
        }
    }

    // -----------------------------------------------------------------------
    // Broadcasts
    // -----------------------------------------------------------------------

    private void beginBroadcast(RelayConnection connection, UUID player, StreamPacket.StartBroadcast request) {
        // A second StartBroadcast overwrites the stored size and visibility, and the broadcast is
        // announced again.
        String refusal = sessions.startBroadcast(
                player, request.groupOnly(), request.width(), request.height());
        if (refusal != null) {
            connection.send(new StreamPacket.Failure(refusal));
            return;
        }

        var announcement = new StreamPacket.BroadcastStarted(
                player, request.groupOnly(), request.width(), request.height());
        announce(announcement, player, request.groupOnly());
    }

    private void endBroadcast(UUID player) {
        // A player who is not broadcasting produces no stray BroadcastStopped.
        if (!sessions.isBroadcasting(player)) return;
        sessions.stopBroadcast(player);
        // Stopped goes to everyone, not just the group.
        var stopped = new StreamPacket.BroadcastStopped(player);
        // This goes to every connection, including the streamer's own.
        for (var connection : connections.values()) connection.send(stopped);
    }

    private void announce(StreamPacket packet, UUID streamer, boolean groupOnly) {
        for (var entry : connections.entrySet()) {
            UUID viewer = entry.getKey();
            if (viewer.equals(streamer)) continue;
            // Group membership is checked at the moment of sending, not when the broadcast began.
            if (groupOnly && !policy.isSameGroup(viewer, streamer)) continue;
            entry.getValue().send(packet);
        }
    }

    // -----------------------------------------------------------------------
    // Media
    // -----------------------------------------------------------------------

    private void forwardFrame(UUID streamer, StreamPacket.Frame frame) {
        // Media from a player who is not broadcasting is dropped without reply.
        if (!sessions.isBroadcasting(streamer)) return;

        // Re-stamp the source so a viewer knows whose frame it is.
        var labelled = new StreamPacket.Frame(streamer, frame.frameId(), frame.timestampMillis(),
                frame.width(), frame.height(), frame.keyframe(),
                frame.tileIndices(), frame.atlasJpeg());

        // viewersOf returns a copy. Viewers with no live connection are skipped, but their
        // subscription stays.
        for (UUID viewer : sessions.viewersOf(streamer)) {
            var connection = connections.get(viewer);
            if (connection != null) connection.send(labelled);
        }
    }

    private void forwardAudio(UUID streamer, StreamPacket.Audio audio) {
        if (!sessions.isBroadcasting(streamer)) return;

        // Whatever streamer the client wrote is replaced by the authenticated player.
        var labelled = new StreamPacket.Audio(streamer, audio.sequence(), audio.opus());
        for (UUID viewer : sessions.viewersOf(streamer)) {
            var connection = connections.get(viewer);
            if (connection != null) connection.send(labelled);
        }
    }

    private void forwardPlacement(UUID streamer, StreamPacket.Placement placement) {
        if (!sessions.isBroadcasting(streamer)) return;

        // The placement is stamped with the sender's own player, the same way as frames and audio.
        var labelled = new StreamPacket.Placement(streamer, placement.cinema(),
                placement.x(), placement.y(), placement.z(),
                placement.scale(), placement.yaw(), placement.tilt());

        for (UUID viewer : sessions.viewersOf(streamer)) {
            var connection = connections.get(viewer);
            if (connection != null) connection.send(labelled);
        }
    }

    // -----------------------------------------------------------------------
    // Subscriptions
    // -----------------------------------------------------------------------

    private void subscribe(RelayConnection connection, UUID viewer, UUID streamer) {
        String refusal = sessions.subscribe(viewer, streamer);
        if (refusal != null) {
            connection.send(new StreamPacket.Failure(refusal));
            return;
        }
        // Subscribing again to the same streamer succeeds and re-sends the viewer list.
        notifyViewers(streamer);

        // Let the streamer know a new viewer has subscribed.
        var streamerConnection = connections.get(streamer);
        if (streamerConnection != null) {
            // Subscribe is reused here to carry the viewer's uuid in its streamer field.
            streamerConnection.send(new StreamPacket.Subscribe(viewer));
        }
    }

    private void notifyViewers(UUID streamer) {
        var connection = connections.get(streamer);
        // A streamer with no live connection is sent no update.
        if (connection == null) return;
        Set<UUID> viewers = sessions.viewersOf(streamer);
        connection.send(new StreamPacket.ViewerUpdate(streamer, viewers.toArray(UUID[]::new)));
    }

    private void onDisconnected(RelayConnection connection) {
        UUID player = connection.player();
        // Connections that never authenticated were never added to the maps, so there is nothing
        // to undo.
        if (player == null) return;
        connections.remove(player, connection);
        // A newer connection of the same player evicted this one; the player's broadcast and
        // subscriptions now belong to it and stay.
        if (connections.containsKey(player)) return;
        leaveSessions(player);

        if (connection.droppedFrames() > 0) {
            VoiceChatScreenShare.LOGGER.debug("{} dropped {} frames while connected", player,
                    connection.droppedFrames());
        }
    }

    /** Ends the player's broadcast and their subscriptions, when they are revoked or disconnect. */
    private void leaveSessions(UUID player) {
        // This has to come before sessions.disconnect. endBroadcast returns early once
        // isBroadcasting is false, so the BroadcastStopped notice would never be sent.
        endBroadcast(player);

        // Everyone they were watching loses them.
        Set<UUID> wasWatching = sessions.watching(player);
        sessions.disconnect(player);
        for (UUID streamer : wasWatching) notifyViewers(streamer);
    }
}
