/*
 * Presses the watch-nearest key in each case it can meet and checks the message it shows. With two
 * broadcasters, the closer one must be watched as a hologram floating before their eyes, until a
 * placement of their own moves it. The same key then stops watching, reports an unreachable relay,
 * and, once the server restarts with screen sharing disabled in its config, reports that the
 * server does not offer it. Screen positions are read back from the level's draw submissions and
 * turned into world coordinates.
 */
package io.github.taltevio.screenshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import gamehost.Game;

import io.github.taltevio.screenshare.TestGame.Peer;
import io.github.taltevio.screenshare.client.RemoteBroadcasts;
import io.github.taltevio.screenshare.client.codec.FrameEncoder;
import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: the watch-nearest key, and the hologram it opens. */
class NearbyTest {

    /**
     * Presses the key whose code is the value of InputConstants.UNKNOWN and returns the newest
     * overlay message as the key's answer.
     */
    private static String pressWatchNearest(Minecraft client) {
        TestGame.press(InputConstants.UNKNOWN.getValue());
        return client.player.overlayMessages().getLast();
    }

    /** The middle of the first screen drawn from that texture, in the world. */
    private static Vector3f screenCentre(Minecraft client, Identifier texture) {
        // Vertices are relative to the camera, so their average plus the camera's position gives
        // the centre in world coordinates.
        SubmitNodeCollector.Submission screen = client.drawLevel().submissions().stream()
                .filter(s -> s.renderType().texture().equals(texture)).findFirst().orElseThrow();
        Vector3f centre = new Vector3f();
        screen.vertices().forEach(v -> centre.add(v.position()));
        var camera = client.gameRenderer.mainCamera().position();
        return centre.div(screen.vertices().size()).add((float) camera.x, (float) camera.y, (float) camera.z);
    }

    @Test
    void theKeyWatchesTheClosestBroadcasterOrSaysWhyNot(@TempDir Path dir) throws IOException {
        Minecraft client = TestGame.start(dir);
        assertEquals("Nobody nearby is sharing their screen", pressWatchNearest(client));
        Peer near = TestGame.peer("Near");
        Peer far = TestGame.peer("Far");
        // Near stands 3 blocks along z facing back toward the player at yaw 180; far stands at 10.
        near.player().entity().setPos(0, 0, 3);
        near.player().entity().setRotation(180, 0);
        far.player().entity().setPos(0, 0, 10);
        // Far starts first, so the choice cannot come from the order in which broadcasts became
        // known.
        for (Peer streamer : new Peer[] {far, near}) {
            streamer.relay().startBroadcast(false, 160, 90);
            TestGame.tickUntil(() -> ClientRelay.broadcastOf(streamer.id()) != null);
        }

        assertEquals("Watching the nearest broadcast", pressWatchNearest(client));
        assertEquals(List.of(near.id()), List.copyOf(RemoteBroadcasts.watchingIn(RemoteBroadcasts.ViewMode.HOLOGRAM)));
        near.next(StreamPacket.ViewerUpdate.class);
        // A grey frame gives the stream its texture, without which no hologram is drawn to
        // measure.
        near.relay().sendFrame(WatchTest.frame(new FrameEncoder(160, 90), 160, 90, 0xFF808080));
        // The texture id is built from the streamer's id with dashes turned into underscores.
        Identifier texture = VoiceChatScreenShare.id("stream_" + near.id().toString().replace('-', '_'));
        TestGame.tickUntil(() -> client.drawLevel().submissions().stream().anyMatch(s -> s.renderType().texture().equals(texture)));
        // One block before the eyes of a streamer at z 3 looking back along -z.
        assertTrue(screenCentre(client, texture).distance(0, 1.62f, 2) < 0.01f, screenCentre(client, texture).toString());

        // A placement of the streamer's own overrides the default spot, moving the screen's centre
        // to (5, 2, 5).
        near.relay().sendPlacement(new StreamPacket.Placement(null, true, 5, 2, 5, 2, 90, 0));
        TestGame.tickUntil(() -> ClientRelay.placementOf(near.id()) != null);
        assertTrue(screenCentre(client, texture).distance(5, 2, 5) < 0.01f, screenCentre(client, texture).toString());

        // While watching, the key stops watching instead of looking for a broadcaster.
        assertEquals("Stopped watching", pressWatchNearest(client));
        // With the relay stopped, the key reports it cannot be reached once the client sees the
        // disconnect.
        ScreenShareServer.relay().stop();
        TestGame.tickUntil(() -> !ClientRelay.isConnected());
        assertEquals("The screen share relay cannot be reached", pressWatchNearest(client));

        Game.leave();
        Game.stopServer();
        // The server is restarted with screen sharing switched off in its config, so joining again
        // offers none.
        Files.writeString(dir.resolve("config/voice-chat-screen-share.properties"), "enabled=false\n");
        Game.startServer();
        Game.joinLocal();
        assertEquals("This server does not offer screen sharing", pressWatchNearest(client));
    }
}
