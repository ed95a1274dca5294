/*
 * Checks three client rules without starting the game. CinemaPlacement clamps scale and tilt and
 * wraps yaw. A pinned window hit-tests its body and its two ten-pixel corner squares.
 * PinnedWindowSettings reads a properties file from the Fabric game folder and clamps what it
 * reads or is given.
 */
package io.github.taltevio.screenshare.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's small rules: placement limits, pinned window corners and the saved window settings. */
class ClientRulesTest {

    @Test
    void placementScaleAndTiltAreClampedAndYawWraps() {
        var placement = new CinemaPlacement(Vec3.ZERO, 1.5f, 0f, 0f);
        // Scale is held to [0.5, 10]: 0.1 rises to 0.5 and 11 falls to 10.
        assertEquals(List.of(0.5f, 10f), List.of(placement.withScale(0.1f).scale(), placement.withScale(11f).scale()));
        // Tilt is held to [-85, 85], and values inside, such as 40, pass unchanged.
        assertEquals(List.of(-85f, 85f, 40f), List.of(placement.withTilt(-90f).tilt(), placement.withTilt(200f).tilt(), placement.withTilt(40f).tilt()));
        // Yaw wraps into [0, 360): -90 becomes 270, 450 becomes 90, and 360 becomes 0.
        assertEquals(List.of(270f, 90f, 0f), List.of(placement.withYaw(-90f).yaw(), placement.withYaw(450f).yaw(), placement.withYaw(360f).yaw()));
    }

    @Test
    void aWindowsCornersAreTheTenPixelSquaresOnItsRight() {
        // The window spans x 10 to 110 and y 20 to 70, so the close corner is x in [100, 110), y
        // in [20, 30), and the resize corner is the same x with y in [60, 70).
        var window = new PinnedWindowRegion.Window(UUID.randomUUID(), 10, 20, 100, 50);
        assertTrue(window.inCloseCorner(100, 20) && window.inCloseCorner(109.9, 29.9));
        // All right and bottom edges are exclusive: x 110 and y 30 fall outside the close corner.
        assertFalse(window.inCloseCorner(99, 20) || window.inCloseCorner(110, 20) || window.inCloseCorner(105, 30));
        assertTrue(window.inResizeCorner(100, 60) && window.inResizeCorner(109, 69));
        assertFalse(window.inResizeCorner(105, 70) || window.inResizeCorner(105, 59));
        assertTrue(window.contains(10, 20) && window.contains(109, 69));
        assertFalse(window.contains(110, 40) || window.contains(50, 70) || window.contains(9, 40));
    }

    @Test
    void savedWindowSettingsStopAtTheFirstBadNumberAndClampTheWidth(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        // y=abc is the first bad number, so y stays at -1 and width ends at 160 rather than the
        // 300 in the file.
        Files.writeString(dir.resolve("config/voice-chat-screen-share-window.properties"), "x=25\ny=abc\nwidth=300\n");
        FabricLoader.getInstance().setGameDir(dir);
        PinnedWindowSettings.load();
        assertEquals(List.of(25, -1, 160), List.of(PinnedWindowSettings.x(), PinnedWindowSettings.y(), PinnedWindowSettings.width()));
        assertFalse(PinnedWindowSettings.isPlaced());
        // A width below the minimum is raised to MIN_WIDTH.
        PinnedWindowSettings.resizeTo(30);
        assertEquals(PinnedWindowSettings.MIN_WIDTH, PinnedWindowSettings.width());
        PinnedWindowSettings.moveTo(-4, -9);
        // moveTo keeps a negative x of -4 but raises y from -9 to 0, and the window then counts as
        // placed.
        assertEquals(List.of(-4, 0), List.of(PinnedWindowSettings.x(), PinnedWindowSettings.y()));
        assertTrue(PinnedWindowSettings.isPlaced());
    }
}
