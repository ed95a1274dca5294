/*
 * Checks the icon drawn beside a public broadcaster in the world and what using it does. The icon
 * is found among the level's draw submissions by its texture path, and the player is aimed at it
 * by averaging its vertices. A plain use toggles watching, and a sneaking use toggles hiding the
 * streamer instead. Aiming matters: a use while looking away must stay with the game, and a hidden
 * streamer cannot be watched until they are shown again.
 */
package io.github.taltevio.screenshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.taltevio.screenshare.TestGame.Peer;
import io.github.taltevio.screenshare.client.HiddenStreamers;
import io.github.taltevio.screenshare.client.RemoteBroadcasts;
import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: the icon beside a public broadcaster's name tag, used to watch or hide them. */
class HeadIconTest {

    /**
     * Takes the first level submission whose texture lies under the head icon path, and fails the
     * test when none was drawn.
     */
    private static SubmitNodeCollector.Submission icon(Minecraft client) {
        return client.drawLevel().submissions().stream()
                .filter(s -> s.renderType().texture().path().startsWith("textures/gui/head_icon")).findFirst().orElseThrow();
    }

    /** The use key, which the game handles in Minecraft.startUseItem on the next tick. */
    private static void use(Minecraft client) {
        // Press and release fall on separate ticks, so the game sees one full use click.
        client.pressMouse(0, 0, InputConstants.MOUSE_BUTTON_RIGHT);
        client.tick();
        client.releaseMouse(0, 0, InputConstants.MOUSE_BUTTON_RIGHT);
        client.tick();
    }

    @Test
    void usingTheIconTogglesWatchingAndSneakingHidesTheStreamer(@TempDir Path dir) {
        Minecraft client = TestGame.start(dir);
        Peer streamer = TestGame.peer("Streamer");
        streamer.player().entity().setPos(0, 0, 5);
        streamer.relay().startBroadcast(false, 1280, 720);
        TestGame.tickUntil(() -> ClientRelay.broadcastOf(streamer.id()) != null);

        // substring(13) drops the 13 characters of "textures/gui/", leaving only the icon's file
        // name.
        assertEquals("head_icon_off.png", icon(client).renderType().texture().path().substring(13));
        use(client);
        assertFalse(RemoteBroadcasts.isWatching(streamer.id()), "looking away, the use click is the game's");
        // Vertex positions are relative to the camera, so the average of the four corners is the
        // direction to look. Yaw is -atan2(x, z) and pitch -asin(y / length) in degrees; a centre
        // straight ahead at (0, 0, 5) gives yaw 0 and pitch 0.
        Vector3f centre = new Vector3f();
        icon(client).vertices().forEach(v -> centre.add(v.position()));
        Vec3 look = new Vec3(centre.x / 4, centre.y / 4, centre.z / 4);
        client.player.setRotation((float) Math.toDegrees(-Math.atan2(look.x, look.z)),
                (float) Math.toDegrees(-Math.asin(look.y / look.length())));

        use(client);
        assertTrue(RemoteBroadcasts.isWatching(streamer.id()));
        assertEquals("head_icon_on.png", icon(client).renderType().texture().path().substring(13));
        // Watching sends the streamer a viewer update, read off here before the next use.
        streamer.next(StreamPacket.ViewerUpdate.class);
        use(client);
        assertFalse(RemoteBroadcasts.isWatching(streamer.id()));

        // With sneak held, the same use hides the streamer and greys the icon to 0xFF707070.
        client.pressKey(InputConstants.KEY_LSHIFT);
        use(client);
        assertTrue(HiddenStreamers.isHidden(streamer.id()));
        assertEquals("Broadcast hidden", client.player.overlayMessages().getLast());
        assertEquals(0xFF707070, icon(client).vertices().getFirst().colour());
        client.releaseKey(InputConstants.KEY_LSHIFT);
        // A plain use on a hidden streamer must not start watching and explains how to undo the
        // hiding.
        use(client);
        assertFalse(RemoteBroadcasts.isWatching(streamer.id()));
        assertEquals("You hid this broadcast. Sneak and use the icon to show it again", client.player.overlayMessages().getLast());
        client.pressKey(InputConstants.KEY_LSHIFT);
        use(client);
        assertFalse(HiddenStreamers.isHidden(streamer.id()));
    }
}
