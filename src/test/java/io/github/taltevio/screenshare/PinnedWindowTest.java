/*
 * Checks that streams watched in window mode are drawn as stacked HUD windows, and that once the
 * inventory key turns on editing, mouse drags move and resize them and a click near a window's top
 * right corner closes it. It also checks that the resulting position and width are written to the
 * window properties file. The file is seeded with a width before the game starts. Two peers then
 * broadcast and send one frame each, and the test drives press, drag and release in that order,
 * reading the layout again after each change because a resize moves the window corners.
 */
package io.github.taltevio.screenshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.taltevio.screenshare.TestGame.Peer;
import io.github.taltevio.screenshare.client.PinnedWindowEditor;
import io.github.taltevio.screenshare.client.PinnedWindowRegion;
import io.github.taltevio.screenshare.client.PinnedWindowSettings;
import io.github.taltevio.screenshare.client.RemoteBroadcasts;
import io.github.taltevio.screenshare.client.codec.FrameEncoder;
import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: streams pinned in windows on the HUD, edited with the inventory open and remembered. */
class PinnedWindowTest {

    /**
     * Collects this frame's blits whose texture path starts with stream_, as left, top, right and
     * bottom, so the HUD's other drawing is filtered out and each visible stream window gives one
     * entry.
     */
    private static List<List<Integer>> drawnWindows(Minecraft client) {
        return client.drawGui().drawn().stream().filter(d -> d.kind().equals("blit") && d.id().path().startsWith("stream_"))
                .map(d -> List.of(d.left(), d.top(), d.right(), d.bottom())).toList();
    }

    @Test
    void windowsStackFromTheBottomAndAreMovedResizedClosedAndSaved(@TempDir Path dir) throws IOException {
        Path saved = dir.resolve("config/voice-chat-screen-share-window.properties");
        Files.createDirectories(saved.getParent());
        // Written before the game starts so that the width read at load is the one asserted next;
        // x and y are not set, so they keep their defaults.
        Files.writeString(saved, "width=200\n");
        Minecraft client = TestGame.start(dir);
        assertEquals(200, PinnedWindowSettings.width());

        Peer first = TestGame.peer("First");
        Peer second = TestGame.peer("Second");
        for (Peer streamer : new Peer[] {first, second}) {
            // Each streamer must be known to this client before watch is called, and waiting for
            // the ViewerUpdate keeps the frame from being sent before the subscription is in
            // place.
            streamer.relay().startBroadcast(false, 160, 90);
            TestGame.tickUntil(() -> ClientRelay.broadcastOf(streamer.id()) != null);
            RemoteBroadcasts.watch(streamer.id(), RemoteBroadcasts.ViewMode.WINDOW);
            streamer.next(StreamPacket.ViewerUpdate.class);
            // One mid-grey 160x90 frame is enough to give each window a texture to blit.
            streamer.relay().sendFrame(WatchTest.frame(new FrameEncoder(160, 90), 160, 90, 0xFF808080));
        }
        TestGame.tickUntil(() -> drawnWindows(client).size() == 2);
        // 200 wide keeps 16:9 at 112 high; two with a gap of 4 end 6 above the 240 high screen's bottom.
        assertEquals(Set.of(List.of(6, 6, 206, 118), List.of(6, 122, 206, 234)), Set.copyOf(drawnWindows(client)));
        // Editing stays off until the inventory key is pressed.
        assertFalse(PinnedWindowEditor.isEditable());

        TestGame.press(InputConstants.KEY_E);
        assertTrue(PinnedWindowEditor.isEditable());
        // Dragging 50 right and 20 down from inside the top window moves the whole stack, so x
        // goes from 6 to 56 and y from 6 to 26.
        client.pressMouse(30, 30, 0);
        client.dragMouse(80, 50, 0, 50, 20);
        client.releaseMouse(80, 50, 0);
        assertEquals(List.of(56, 26), List.of(PinnedWindowSettings.x(), PinnedWindowSettings.y()));

        PinnedWindowRegion.Window top = PinnedWindowRegion.layout().getFirst();
        // Pressing two pixels inside the bottom right corner grabs the resize handle, and a 500
        // pixel drag to the right asks for far more width than allowed, so the width clamps at
        // MAX_WIDTH, which the saved file later shows as 480.
        client.pressMouse(top.left() + top.width() - 2, top.top() + top.height() - 2, 0);
        client.dragMouse(1000, 100, 0, 500, 0);
        client.releaseMouse(1000, 100, 0);
        assertEquals(PinnedWindowSettings.MAX_WIDTH, PinnedWindowSettings.width());

        // The layout is read again because the resize changed the window's size, and with it where
        // the top right corner sits.
        top = PinnedWindowRegion.layout().getFirst();
        // A click two pixels inside the top right corner closes that window: one window is left in
        // window mode, and its streamer is no longer watched in any mode.
        client.pressMouse(top.left() + top.width() - 2, top.top() + 2, 0);
        client.releaseMouse(top.left() + top.width() - 2, top.top() + 2, 0);
        assertEquals(1, RemoteBroadcasts.watchingIn(RemoteBroadcasts.ViewMode.WINDOW).size());
        assertFalse(RemoteBroadcasts.isWatching(top.streamer()));

        // The file is read only after the close, so it must still hold the earlier move and
        // resize: x 56, y 26 and width 480.
        Properties written = new Properties();
        try (var reader = Files.newBufferedReader(saved)) {
            written.load(reader);
        }
        assertEquals(List.of("56", "26", "480"), List.of(written.getProperty("x"), written.getProperty("y"), written.getProperty("width")));
    }
}
