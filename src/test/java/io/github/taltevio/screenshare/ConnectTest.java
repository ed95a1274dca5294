/*
 * Follows the client's view of the relay from joining to leaving the server. A peer starts a
 * broadcast straight through its own relay connection, and the client must learn of it, watch it
 * and track that peer's placement as it is set and cleared. The client then goes live itself and
 * leaves, after which its live flag, relay client, known broadcasts and watched list must all be
 * empty.
 */
package io.github.taltevio.screenshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import gamehost.Game;

import io.github.taltevio.screenshare.TestGame.Peer;
import io.github.taltevio.screenshare.client.LocalBroadcast;
import io.github.taltevio.screenshare.client.RemoteBroadcasts;
import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: the handshake connects the client to the relay, and leaving the server forgets it all. */
class ConnectTest {

    @Test
    void theClientFollowsTheRelayUntilItLeaves(@TempDir Path dir) {
        // The handshake names no host and the game connection is in-process, so the relay is reached on loopback.
        TestGame.start(dir);
        Peer streamer = TestGame.peer("Streamer");
        streamer.relay().startBroadcast(false, 1280, 720);
        TestGame.tickUntil(() -> ClientRelay.broadcastOf(streamer.id()) != null);
        assertEquals(List.of(new ClientRelay.KnownBroadcast(streamer.id(), false, 1280, 720)), ClientRelay.broadcasts());

        RemoteBroadcasts.watch(streamer.id(), RemoteBroadcasts.ViewMode.HOLOGRAM);
        // Watching makes the streamer receive a viewer update, which is read off before sending
        // the placement.
        streamer.next(StreamPacket.ViewerUpdate.class);
        streamer.relay().sendPlacement(new StreamPacket.Placement(null, true, 1, 2, 3, 2, 90, 10));
        TestGame.tickUntil(() -> ClientRelay.placementOf(streamer.id()) != null);
        assertEquals(3, ClientRelay.placementOf(streamer.id()).pos().z);
        // A placement whose cinema flag is false must clear the one the client knew, not store
        // zeros.
        streamer.relay().sendPlacement(new StreamPacket.Placement(null, false, 0, 0, 0, 0, 0, 0));
        TestGame.tickUntil(() -> ClientRelay.placementOf(streamer.id()) == null);

        TestGame.press(InputConstants.KEY_B);
        TestGame.click("Go");
        TestGame.tickUntil(LocalBroadcast::isLive);
        // Leaving happens while the client is still live, so the live broadcast must end along
        // with the relay state.
        Game.leave();
        assertFalse(LocalBroadcast.isLive());
        assertFalse(ClientRelay.isAvailable());
        assertNull(ClientRelay.client());
        assertTrue(ClientRelay.broadcasts().isEmpty());
        assertTrue(RemoteBroadcasts.watching().isEmpty());
    }
}
