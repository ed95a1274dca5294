/*
 * Checks the relay's bookkeeping without a running server. RelaySessions gets a policy written
 * inline so each refusal message can be reached in turn, and the broadcast and watching records
 * are checked to update together on stop and disconnect. VoicechatRelayPolicy is checked against
 * an in-memory voice chat and several ServerConfig values. The last test fills the send queues of
 * a server RelayConnection and a client RelayClient, showing which packets are dropped when full
 * and that nothing is queued after close.
 */
package io.github.taltevio.screenshare.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.taltevio.screenshare.ServerConfig;
import io.github.taltevio.screenshare.VoicechatRelayPolicy;

import gamehost.InMemoryVoicechat;

import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The relay's rules: who may broadcast and watch, and what a full send queue gives up. */
class RelayRulesTest {

    private final UUID streamer = UUID.randomUUID();
    private final UUID viewer = UUID.randomUUID();
    private final UUID other = UUID.randomUUID();

    @Test
    void refusalsComeInOrderAndTheMapsStayMirrored() {
        // In this policy anyone but `other` shares a group, `other` may broadcast only when not
        // group-only, and each viewer may watch one broadcast.
        var sessions = new RelaySessions(new RelayPolicy() {
            @Override
            public boolean isSameGroup(UUID first, UUID second) {
                return !first.equals(other) && !second.equals(other);
            }

            @Override
            public boolean mayBroadcast(UUID player, boolean groupOnly) {
                return !player.equals(other) || !groupOnly;
            }

            @Override
            public int maxSubscriptionsPerViewer() {
                return 1;
            }
        });
        // The policy refusal comes first, ahead of any check on the 0x0 size.
        assertEquals("Broadcasting is not allowed here", sessions.startBroadcast(other, true, 0, 0));
        // A width of 4097 is refused before the height limit is checked.
        assertEquals("Refusing a 4097x100 broadcast", sessions.startBroadcast(streamer, false, 4097, 100));
        // maxBroadcastHeight is not overridden here, and the message shows the limit it gives is
        // 1080.
        assertEquals("This server allows at most 1080p", sessions.startBroadcast(streamer, false, 4000, 1440));
        assertNull(sessions.startBroadcast(streamer, true, 1920, 1080));
        assertNull(sessions.startBroadcast(viewer, false, 1280, 720));

        // subscribe takes the viewer first and the streamer second; `other` has not started
        // broadcasting yet.
        assertEquals("That player is not broadcasting", sessions.subscribe(streamer, other));
        assertEquals("You cannot watch your own broadcast", sessions.subscribe(streamer, streamer));
        // The streamer's broadcast is group-only, and this policy puts `other` in no group.
        assertEquals("That broadcast is only for their voice group", sessions.subscribe(other, streamer));
        assertNull(sessions.subscribe(other, viewer));
        assertNull(sessions.subscribe(viewer, streamer));
        // Subscribing again to the same broadcast succeeds and does not use up a second place.
        assertNull(sessions.subscribe(viewer, streamer), "watching the same one again does not count");
        assertNull(sessions.startBroadcast(other, false, 640, 360));
        // viewer already watches one broadcast, which is the limit of 1, so a second streamer is
        // refused.
        assertEquals("You are already watching 1 broadcasts", sessions.subscribe(viewer, other));
        // `other` sees only viewer's open broadcast: the streamer's is group-only, and its own is
        // not listed.
        assertEquals(List.of(sessions.broadcastOf(viewer)), sessions.visibleTo(other));

        // Stopping returns the ids that were watching and clears their subscriptions.
        assertEquals(Set.of(viewer), sessions.stopBroadcast(streamer));
        assertTrue(sessions.watching(viewer).isEmpty());
        // Disconnecting ends viewer's own broadcast and removes `other`'s subscription to it.
        sessions.disconnect(viewer);
        assertFalse(sessions.isBroadcasting(viewer));
        assertTrue(sessions.watching(other).isEmpty() && sessions.watching(streamer).isEmpty());
    }

    @Test
    void theVoiceChatPolicyFollowsGroupsAndTheServersRules() {
        var voicechat = new InMemoryVoicechat();
        var open = new VoicechatRelayPolicy(() -> voicechat, new ServerConfig(true, false, 1, "", 720, 3));
        // The streamer is in no group yet, so a group-only broadcast is refused.
        assertFalse(open.mayBroadcast(streamer, true));
        // With no voice chat available, no two players count as being in the same group.
        assertFalse(new VoicechatRelayPolicy(() -> null, ServerConfig.defaults()).isSameGroup(streamer, viewer));
        voicechat.joinGroup(streamer, "crew");
        voicechat.joinGroup(viewer, "crew");
        voicechat.joinGroup(other, "others");
        assertTrue(open.mayBroadcast(streamer, true) && open.mayBroadcast(other, false));
        assertTrue(open.isSameGroup(streamer, viewer));
        assertFalse(open.isSameGroup(streamer, other));
        // The last two ServerConfig numbers come back as the height limit and the per-viewer
        // limit.
        assertEquals(List.of(720, 3), List.of(open.maxBroadcastHeight(), open.maxSubscriptionsPerViewer()));
        var groupsOnly = new VoicechatRelayPolicy(() -> voicechat, new ServerConfig(true, true, 1, "", 720, 3));
        assertTrue(groupsOnly.mayBroadcast(streamer, true));
        // With the second flag set, only group broadcasts are allowed.
        assertFalse(groupsOnly.mayBroadcast(streamer, false));
        // With the first flag false, no broadcast is allowed.
        assertFalse(new VoicechatRelayPolicy(() -> voicechat, new ServerConfig(false, false, 1, "", 720, 3)).mayBroadcast(streamer, true));
    }

    private static StreamPacket.Frame frame(boolean keyframe) {
        return new StreamPacket.Frame(null, 0, 0, 1, 1, keyframe, new int[0], new byte[0]);
    }

    @Test
    void aFullQueueDropsDeltaFramesButMakesRoomForEverythingElse() {
        // The socket is never connected, so send only queues packets and the counts show what the
        // queue keeps.
        var connection = new RelayConnection(new Socket());
        for (int i = 0; i < 64; i++) connection.send(frame(false));
        // The queue holds 64 packets, so the 65th delta is dropped: 1 dropped.
        connection.send(frame(false));
        assertEquals(1, connection.droppedFrames());
        // A keyframe makes room by dropping all 64 queued deltas: 1 + 64 = 65.
        connection.send(frame(true));
        assertEquals(65, connection.droppedFrames());
        for (int i = 0; i < 63; i++) connection.send(frame(false));
        connection.send(new StreamPacket.Failure("control"));
        // The queue is full again with the keyframe and 63 deltas, and a control packet drops all
        // 64, the keyframe included: 65 + 64 = 129.
        assertEquals(129, connection.droppedFrames());
        connection.close();
        connection.send(frame(false));
        assertEquals(129, connection.droppedFrames(), "nothing is queued once closed");

        // The client queue holds 32 packets: the 33rd frame is dropped, then an audio packet drops
        // the 32 queued frames, 1 + 32 = 33.
        var client = new io.github.taltevio.screenshare.client.net.RelayClient(null);
        for (int i = 0; i < 33; i++) client.sendFrame(frame(false));
        assertEquals(1, client.droppedFrames());
        client.sendAudio(new StreamPacket.Audio(null, 0, new byte[0]));
        assertEquals(33, client.droppedFrames());
        client.sendFrame(frame(true));
        assertEquals(33, client.droppedFrames(), "there was room again");
    }
}
