/*
 * Drives the server's relay with three peers on relay connections. It checks which broadcasts the
 * relay accepts and whom it announces them to, and why it refuses subscriptions. It also checks
 * how frames, audio and placements are forwarded, and how voice group changes end or extend
 * group-only broadcasts. The server starts once with a 720 line cap and one subscription per
 * viewer, so the refusals can be hit with small inputs. Each test joins fresh peers and afterwards
 * takes all three out of voice groups and the game, so no group or session carries over.
 */
package io.github.taltevio.screenshare;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gamehost.Game;

import io.github.taltevio.screenshare.TestGame.Peer;
import io.github.taltevio.screenshare.client.net.RelayClient;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4 to 7: broadcasts, watching and forwarding on the relay, following the voice groups. */
class RelayJobsTest {

    /**
     * Replaced by join before every test; leave removes whoever these fields hold, so a test that
     * reconnects a peer stores the new one here.
     */
    private Peer streamer;
    private Peer viewer;
    private Peer outsider;

    @BeforeAll
    static void start(@TempDir Path dir) {
        TestGame.start(dir, "max-height=720", "max-subscriptions-per-viewer=1");
    }

    @BeforeEach
    void join() {
        streamer = TestGame.peer("Streamer");
        viewer = TestGame.peer("Viewer");
        outsider = TestGame.peer("Outsider");
    }

    @AfterEach
    void leave() {
        for (Peer peer : new Peer[] {streamer, viewer, outsider}) {
            // Group membership is cleared before the player leaves the game.
            Game.VOICECHAT.leaveGroup(peer.id());
            Game.leaveOther(peer.player());
        }
    }

    @Test
    void broadcastsPassThePolicyAndAreAnnouncedToWhoMaySeeThem() {
        // Three refusals in turn: a size the relay does not take, a height above the configured
        // 720, and a group-only broadcast from a player who is in no voice group.
        streamer.relay().startBroadcast(false, 5000, 100);
        assertEquals("Refusing a 5000x100 broadcast", streamer.next(StreamPacket.Failure.class).reason());
        streamer.relay().startBroadcast(false, 1920, 1080);
        assertEquals("This server allows at most 720p", streamer.next(StreamPacket.Failure.class).reason());
        streamer.relay().startBroadcast(true, 1280, 720);
        assertEquals("Broadcasting is not allowed here", streamer.next(StreamPacket.Failure.class).reason());

        streamer.relay().startBroadcast(false, 1280, 720);
        // The public broadcast is announced to both other players, with the size as sent.
        assertEquals(new StreamPacket.BroadcastStarted(streamer.id(), false, 1280, 720), viewer.next(StreamPacket.BroadcastStarted.class));
        assertEquals(streamer.id(), outsider.next(StreamPacket.BroadcastStarted.class).streamer());

        Game.VOICECHAT.joinGroup(streamer.id(), "crew");
        Game.VOICECHAT.joinGroup(viewer.id(), "crew");
        // The server rechecks broadcasts after each group change; let that pass first.
        TestGame.server.runAndWait(() -> { });
        streamer.relay().startBroadcast(true, 1280, 720);
        // Inside the crew group, the same size is accepted as group-only.
        assertTrue(viewer.next(StreamPacket.BroadcastStarted.class).groupOnly());
        streamer.relay().stopBroadcast();
        // The stop reaches all three players, the streamer included; after that the outsider's
        // queue must be empty.
        for (Peer peer : new Peer[] {streamer, viewer, outsider}) {
            assertEquals(streamer.id(), peer.next(StreamPacket.BroadcastStopped.class).streamer());
        }
        assertTrue(outsider.packets().isEmpty(), "the group broadcast was never announced outside the group");
    }

    @Test
    void watchingIsRefusedForTheRightReasonsAndTellsTheStreamer() {
        viewer.relay().subscribe(streamer.id());
        // A subscription to someone who is not broadcasting fails.
        assertEquals("That player is not broadcasting", viewer.next(StreamPacket.Failure.class).reason());
        streamer.relay().startBroadcast(false, 1280, 720);
        outsider.relay().startBroadcast(false, 1280, 720);
        // Waits on the server's session list so that both broadcasts exist before any subscribe.
        TestGame.tickUntil(() -> ScreenShareServer.relay().sessions().streamers().size() == 2);
        streamer.relay().subscribe(streamer.id());
        assertEquals("You cannot watch your own broadcast", streamer.next(StreamPacket.Failure.class).reason());

        viewer.relay().subscribe(streamer.id());
        // An accepted subscription sends the streamer two packets: the full viewer list, and a
        // Subscribe whose streamer field holds the viewer's id.
        assertArrayEquals(new UUID[] {viewer.id()}, streamer.next(StreamPacket.ViewerUpdate.class).viewers());
        assertEquals(viewer.id(), streamer.next(StreamPacket.Subscribe.class).streamer());
        viewer.relay().subscribe(outsider.id());
        // With a limit of one, a second subscription is refused, and the message gives the
        // configured limit.
        assertEquals("You are already watching 1 broadcasts", viewer.next(StreamPacket.Failure.class).reason());
        viewer.relay().unsubscribe(streamer.id());
        assertArrayEquals(new UUID[0], streamer.next(StreamPacket.ViewerUpdate.class).viewers());

        Game.VOICECHAT.joinGroup(streamer.id(), "crew");
        streamer.relay().startBroadcast(true, 1280, 720);
        // Waits until the server holds the group-only broadcast, so the viewer, who is outside
        // crew, is refused for that reason.
        TestGame.tickUntil(() -> ScreenShareServer.relay().sessions().broadcastOf(streamer.id()).groupOnly());
        viewer.relay().subscribe(streamer.id());
        assertEquals("That broadcast is only for their voice group", viewer.next(StreamPacket.Failure.class).reason());
        // A viewer who leaves the game is taken off the streamer's list.
        viewer.relay().subscribe(outsider.id());
        assertArrayEquals(new UUID[] {viewer.id()}, outsider.next(StreamPacket.ViewerUpdate.class).viewers());
        Game.leaveOther(viewer.player());
        assertArrayEquals(new UUID[0], outsider.next(StreamPacket.ViewerUpdate.class).viewers());
        // Both broadcasts are stopped, so the next test starts with none.
        streamer.relay().stopBroadcast();
        outsider.relay().stopBroadcast();
    }

    @Test
    void mediaReachesSubscribersStampedWithTheStreamer() {
        streamer.relay().startBroadcast(false, 1280, 720);
        viewer.next(StreamPacket.BroadcastStarted.class);
        viewer.relay().subscribe(streamer.id());
        streamer.next(StreamPacket.ViewerUpdate.class);
        // A viewer whose client connects again goes on watching through the new connection.
        RelayClient evicted = viewer.relay();
        viewer = TestGame.peer(viewer.player());
        TestGame.tickUntil(() -> !evicted.isConnected());
        // Time for the relay to finish with the evicted connection before the frame is sent.
        TestGame.sleep(100);
        UUID forged = UUID.randomUUID();
        // Frame, audio and placement are sent with a random streamer id, and the viewer must
        // receive each one with the streamer's real id in its place.
        streamer.relay().sendFrame(new StreamPacket.Frame(forged, 7, 1L, 64, 64, true, new int[] {0}, new byte[] {1, 2}));
        streamer.relay().sendAudio(new StreamPacket.Audio(forged, 3, new byte[] {9}));
        streamer.relay().sendPlacement(new StreamPacket.Placement(forged, true, 1, 2, 3, 1.5f, 90, 10));
        StreamPacket.Frame frame = viewer.next(StreamPacket.Frame.class);
        assertEquals(streamer.id(), frame.streamer());
        assertEquals(7, frame.frameId());
        assertEquals(streamer.id(), viewer.next(StreamPacket.Audio.class).streamer());
        assertEquals(new StreamPacket.Placement(streamer.id(), true, 1, 2, 3, 1.5f, 90, 10), viewer.next(StreamPacket.Placement.class));

        // The outsider has no broadcast, so this frame must not reach the viewer.
        outsider.relay().sendFrame(new StreamPacket.Frame(null, 8, 1L, 64, 64, true, new int[] {0}, new byte[] {1}));
        streamer.relay().stopBroadcast();
        viewer.next(StreamPacket.BroadcastStopped.class);
        assertTrue(viewer.packets().stream().noneMatch(StreamPacket.Frame.class::isInstance));
    }

    @Test
    void voiceGroupChangesRecheckGroupBroadcasts() {
        // Both are in crew before the group-only start, so the viewer sees it and can subscribe.
        Game.VOICECHAT.joinGroup(streamer.id(), "crew");
        Game.VOICECHAT.joinGroup(viewer.id(), "crew");
        streamer.relay().startBroadcast(true, 1280, 720);
        viewer.next(StreamPacket.BroadcastStarted.class);
        viewer.relay().subscribe(streamer.id());
        streamer.next(StreamPacket.ViewerUpdate.class);

        // Joining the group announces the running broadcast to the newcomer without a new start.
        Game.VOICECHAT.joinGroup(outsider.id(), "crew");
        assertEquals(streamer.id(), outsider.next(StreamPacket.BroadcastStarted.class).streamer());
        // Leaving the group ends the broadcast for the viewer and removes them from the streamer's
        // viewer list.
        Game.VOICECHAT.leaveGroup(viewer.id());
        assertEquals(streamer.id(), viewer.next(StreamPacket.BroadcastStopped.class).streamer());
        assertArrayEquals(new UUID[0], streamer.next(StreamPacket.ViewerUpdate.class).viewers());

        // Removing the group ends the broadcast for the member still in it and ends it on the
        // server as well.
        Game.VOICECHAT.removeGroup("crew");
        assertEquals(streamer.id(), outsider.next(StreamPacket.BroadcastStopped.class).streamer());
        TestGame.tickUntil(() -> !ScreenShareServer.relay().sessions().isBroadcasting(streamer.id()));
    }
}
