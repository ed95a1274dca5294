/*
 * Drives one shared game client through the broadcast key, the group share, the panic key and what
 * a listening peer receives from the relay. The client is started once for the class and reused by
 * every test, so each test finishes with no live broadcast and the next can go live from a clean
 * state. Frames the peer receives are decoded back into a canvas and compared pixel by pixel, so
 * the check covers capture, encoding, relaying and decoding together.
 */
package io.github.taltevio.screenshare;

import static io.github.taltevio.screenshare.TestGame.click;
import static io.github.taltevio.screenshare.TestGame.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import gamehost.Game;

import io.github.taltevio.screenshare.TestGame.Peer;
import io.github.taltevio.screenshare.client.LocalBroadcast;
import io.github.taltevio.screenshare.client.codec.EncodedFrame;
import io.github.taltevio.screenshare.client.codec.FrameDecoder;
import io.github.taltevio.screenshare.client.gui.ConfirmBroadcastScreen;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10 to 12: sharing the screen with everyone or the group, and the panic key. */
class BroadcastTest {

    private static Minecraft client;
    private static UUID self;

    /**
     * Runs once for the class; the temporary directory given here serves as the game's directory
     * for all three tests.
     */
    @BeforeAll
    static void start(@TempDir Path dir) {
        client = TestGame.start(dir);
        self = client.getUser().getProfileId();
    }

    /**
     * Waits for both the live flag and a first picture, so a test that goes on to read frames or
     * the preview never looks before anything was captured.
     */
    private static void goLive(Runnable ask) {
        ask.run();
        TestGame.tickUntil(() -> LocalBroadcast.isLive() && LocalBroadcast.picture() != null);
    }

    @Test
    void aPublicBroadcastSendsTheScreenAsItIsAndShowsThePreview() throws IOException {
        // The display shows red on the left half and blue on the right.
        Frame window = new Frame() {
            @Override
            public void paint(Graphics g) {
                g.setColor(Color.RED);
                g.fillRect(0, 0, 640, 720);
                g.setColor(Color.BLUE);
                g.fillRect(640, 0, 640, 720);
            }
        };
        // An undecorated window at the origin sized 1280 by 720 fills the area whose size the
        // start packet below must announce, with no border colours mixed in.
        window.setUndecorated(true);
        window.setBounds(0, 0, 1280, 720);
        window.setVisible(true);
        Peer viewer = TestGame.peer("Viewer");

        // The first press only asks for confirmation; Cancel must close it and leave nothing live.
        press(InputConstants.KEY_B);
        assertInstanceOf(ConfirmBroadcastScreen.class, client.screen);
        click("Cancel");
        assertNull(client.screen);
        assertFalse(LocalBroadcast.isLive());

        press(InputConstants.KEY_B);
        goLive(() -> click("Go"));
        // The viewer exists before going live, so it gets the start packet; frames are read only
        // after it subscribes.
        assertEquals(new StreamPacket.BroadcastStarted(self, false, 1280, 720), viewer.next(StreamPacket.BroadcastStarted.class));
        viewer.relay().subscribe(self);
        FrameDecoder decoder = new FrameDecoder();
        int[] canvas = null;
        // Early frames may not yet show the window, so frames are decoded until both sample points
        // match. Index 360 * 1280 + 320 = 461120 is row 360, column 320, the middle of the red
        // half; + 960 gives 461760, the middle of the blue half.
        while (canvas == null || !near(canvas[360 * 1280 + 320], 0xFF0000) || !near(canvas[360 * 1280 + 960], 0x0000FF)) {
            StreamPacket.Frame f = viewer.next(StreamPacket.Frame.class);
            assertEquals(self, f.streamer());
            // The decoder keeps its canvas between frames, so each packet is applied on top of
            // what came before.
            decoder.apply(new EncodedFrame(f.frameId(), f.timestampMillis(), f.width(), f.height(), f.keyframe(), f.tileIndices(), f.atlasJpeg()));
            canvas = decoder.canvas();
        }
        window.dispose();

        // The subscription must reach the broadcaster as one viewer before the GUI can draw that
        // viewer's skin.
        TestGame.tickUntil(() -> LocalBroadcast.viewers().length == 1);
        List<String> blits = client.drawGui().drawn().stream().filter(d -> d.kind().equals("blit")).map(d -> d.id().path()).toList();
        assertTrue(blits.contains("live_preview_texture"), blits.toString());
        assertTrue(blits.contains("skins/" + viewer.id()), blits.toString());

        // Pressing the key while live stops at once, without asking, and the viewer is told.
        press(InputConstants.KEY_B);
        assertFalse(LocalBroadcast.isLive());
        assertEquals(self, viewer.next(StreamPacket.BroadcastStopped.class).streamer());
    }

    /**
     * Compares blue, green and red in turn at shifts 0, 8 and 16, ignoring alpha, and allows up to
     * 40 per channel because the picture travels as JPEG. For example 0xFFF01010 against 0xFF0000
     * differs by 15 in red and 16 in green and blue, so it counts as red.
     */
    private static boolean near(int argb, int rgb) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((argb >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 40) return false;
        }
        return true;
    }

    @Test
    void aGroupBroadcastNeedsAGroup() {
        press(InputConstants.KEY_G);
        click("Share with your group");
        // Without a group the attempt ends by itself, so the test waits for it to stop before
        // reading the reason.
        TestGame.tickUntil(() -> !LocalBroadcast.isLive());
        assertEquals("Broadcasting is not allowed here", LocalBroadcast.lastError());

        Peer friend = TestGame.peer("Friend");
        Game.VOICECHAT.joinGroup(self, "crew");
        Game.VOICECHAT.joinGroup(friend.id(), "crew");
        press(InputConstants.KEY_G);
        goLive(() -> click("Share with your group"));
        assertEquals(new StreamPacket.BroadcastStarted(self, true, 1280, 720), friend.next(StreamPacket.BroadcastStarted.class));
        // Stops the group broadcast and clears any screen left open, so the shared client is idle
        // for the next test.
        LocalBroadcast.stop();
        client.setScreenAndShow(null);
    }

    @Test
    void panicStopsALiveBroadcastOnly() {
        // Panic while not live must add no overlay message at all.
        int shown = client.player.overlayMessages().size();
        press(InputConstants.KEY_DELETE);
        assertEquals(shown, client.player.overlayMessages().size());

        press(InputConstants.KEY_B);
        goLive(() -> click("Go"));
        press(InputConstants.KEY_DELETE);
        assertFalse(LocalBroadcast.isLive());
        assertEquals("Screen sharing stopped", client.player.overlayMessages().getLast());
    }
}
