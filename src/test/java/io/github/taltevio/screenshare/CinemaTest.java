/*
 * Checks that the cinema screen is placed by the scroll wheel, one property per modifier key, and
 * that its placement reaches a viewer once the broadcast starts. The test starts its own client
 * and only then switches to cinema display mode from the menu. While placing, the wheel must not
 * reach the hotbar; once escape ends placing, the wheel belongs to the game again. Going live
 * afterwards must send the chosen placement and draw the local cinema texture.
 */
package io.github.taltevio.screenshare;

import static io.github.taltevio.screenshare.TestGame.click;
import static io.github.taltevio.screenshare.TestGame.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.taltevio.screenshare.TestGame.Peer;
import io.github.taltevio.screenshare.client.CinemaPlacement;
import io.github.taltevio.screenshare.client.LocalBroadcast;
import io.github.taltevio.screenshare.client.PlacementController;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: placing the cinema screen with the wheel, and sharing it with viewers. */
class CinemaTest {

    /**
     * A zero modifier means a plain scroll; otherwise the key is held only for the length of this
     * one scroll.
     */
    private static void wheel(Minecraft client, double amount, int modifier) {
        if (modifier != 0) client.pressKey(modifier);
        client.scroll(amount);
        if (modifier != 0) client.releaseKey(modifier);
    }

    /**
     * Flattens position, scale, yaw and tilt into six doubles so one tolerance check covers them
     * all.
     */
    private static List<Double> where(CinemaPlacement p) {
        return List.of(p.pos().x, p.pos().y, p.pos().z, (double) p.scale(), (double) p.yaw(), (double) p.tilt());
    }

    @Test
    void theScreenIsPlacedWithTheWheelAndShownToViewers(@TempDir Path dir) {
        Minecraft client = TestGame.start(dir);
        Peer viewer = TestGame.peer("Viewer");
        press(InputConstants.KEY_G);
        click("Display mode");
        assertEquals(LocalBroadcast.DisplayMode.CINEMA, LocalBroadcast.displayMode());
        assertNear(List.of(0.0, 1.62, 3.0, 1.5, 180.0, 0.0), where(PlacementController.placement()), 1e-4);
        click("Place screen");
        assertNull(client.screen);
        assertTrue(PlacementController.isEditing());
        assertTrue(client.drawGui().drawn().stream().anyMatch(d -> d.text().startsWith("Wheel: move")));

        // From the default these four moves must give z 3.7, scale 1.8, yaw 300 and tilt 85,
        // leaving x and y alone: the plain wheel moves along z, shift scales, right control turns
        // and alt tilts.
        wheel(client, 2, 0);
        wheel(client, 2, InputConstants.KEY_LSHIFT);
        wheel(client, -40, InputConstants.KEY_RCONTROL);
        wheel(client, 100, InputConstants.KEY_LALT);
        assertNear(List.of(0.0, 1.62, 3.7, 1.8, 300.0, 85.0), where(PlacementController.placement()), 1e-4);
        // Right shift scales just like left shift, and a scroll this large must stop at the
        // maximum rather than pass it.
        wheel(client, 100, InputConstants.KEY_RSHIFT);
        assertEquals(CinemaPlacement.MAX_SCALE, PlacementController.placement().scale());
        assertEquals(0, client.player.getInventory().getSelectedSlot(), "the wheel did not change the hotbar slot");

        // Escape pauses the game, where the injection ends the editing instead.
        press(InputConstants.KEY_ESCAPE);
        assertFalse(PlacementController.isEditing());
        // Editing has ended, so the game handles the wheel and the hotbar selection moves from
        // slot 0 to slot 8.
        wheel(client, 1, 0);
        assertEquals(8, client.player.getInventory().getSelectedSlot());

        press(InputConstants.KEY_B);
        click("Go");
        viewer.next(StreamPacket.BroadcastStarted.class);
        viewer.relay().subscribe(client.getUser().getProfileId());
        // The placement chosen while offline must arrive once the viewer subscribes, keeping the
        // edited z of 3.7.
        StreamPacket.Placement placement = viewer.next(StreamPacket.Placement.class);
        assertTrue(placement.cinema());
        assertEquals(3.7, placement.z(), 1e-4);
        TestGame.tickUntil(() -> client.drawLevel().submissions().stream()
                .anyMatch(s -> s.renderType().texture().path().equals("local_cinema")));
        LocalBroadcast.stop();
    }

    /**
     * Checks each element against its own tolerance and reports the whole actual list when one
     * misses.
     */
    private static void assertNear(List<Double> expected, List<Double> actual, double delta) {
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), actual.get(i), delta, actual.toString());
        }
    }
}
