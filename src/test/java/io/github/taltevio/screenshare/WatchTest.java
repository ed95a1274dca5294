/*
 * Drives a started test client and a peer streamer through one watching session. Both players join
 * the voice group "crew" so the peer's group-only broadcast is visible to the local player. The
 * player opens the group list and picks fullscreen, then sees a waiting message until a keyframe
 * arrives. Next comes the scaled picture, and Escape leaves the viewer. Each step checks both what
 * the client draws and which ViewerUpdate packets reach the streamer. The frame helper runs a real
 * FrameEncoder, so the relay carries the tile indices and JPEG atlas a streaming client would
 * produce.
 */
package io.github.taltevio.screenshare;

import static io.github.taltevio.screenshare.TestGame.click;
import static io.github.taltevio.screenshare.TestGame.press;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import gamehost.Game;

import io.github.taltevio.screenshare.TestGame.Peer;
import io.github.taltevio.screenshare.client.RemoteBroadcasts;
import io.github.taltevio.screenshare.client.capture.CapturedFrame;
import io.github.taltevio.screenshare.client.codec.EncodedFrame;
import io.github.taltevio.screenshare.client.codec.FrameEncoder;
import io.github.taltevio.screenshare.client.gui.FullscreenViewer;
import io.github.taltevio.screenshare.client.gui.GroupListScreen;
import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: the group list, and watching a broadcast fullscreen. */
class WatchTest {

    /** A frame of one colour as the streamer's client encodes it, on its way through the relay. */
    static StreamPacket.Frame frame(FrameEncoder encoder, int width, int height, int argb) throws IOException {
        // One colour fills all width*height pixels, so every tile of the encoded picture is alike.
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, argb);
        EncodedFrame e = encoder.encode(new CapturedFrame(width, height, pixels));
        // The streamer id is left null, and every other field is copied unchanged from the
        // encoder's output.
        return new StreamPacket.Frame(null, e.frameId(), e.timestampMillis(), e.width(), e.height(), e.keyframe(), e.tileIndices(), e.atlasJpeg());
    }

    @Test
    void aGroupBroadcastIsWatchedFullscreenUntilTheViewerCloses(@TempDir Path dir) throws IOException {
        Minecraft client = TestGame.start(dir);
        UUID self = client.getUser().getProfileId();
        Peer streamer = TestGame.peer("Streamer");
        // Both ids must share a group, because the broadcast started below passes true for
        // group-only and would otherwise be hidden from the local player.
        Game.VOICECHAT.joinGroup(self, "crew");
        Game.VOICECHAT.joinGroup(streamer.id(), "crew");
        streamer.relay().startBroadcast(true, 160, 120);
        // The list screen can only show the broadcast once the client's relay knows about it, so
        // the test ticks until it does.
        TestGame.tickUntil(() -> ClientRelay.broadcastOf(streamer.id()) != null);

        press(InputConstants.KEY_G);
        click("Broadcasts");
        assertInstanceOf(GroupListScreen.class, client.screen);
        // The streamer's name must appear among the drawn texts, and the screen must offer exactly
        // these three buttons in this order.
        assertTrue(client.drawGui().drawn().stream().anyMatch(d -> d.text().equals("Streamer")));
        assertEquals(List.of("Watch fullscreen", "Watch in a window", "Back"),
                client.screen.children().stream().map(b -> b.getMessage().getString()).toList());
        click("Watch fullscreen");
        assertInstanceOf(FullscreenViewer.class, client.screen);
        // Choosing fullscreen subscribes the local player, and the streamer is told its viewer
        // list is now exactly that one id.
        assertArrayEquals(new UUID[] {self}, streamer.next(StreamPacket.ViewerUpdate.class).viewers());

        // A frame that only patches an earlier one is of no use before the first keyframe.
        streamer.relay().sendFrame(new StreamPacket.Frame(null, 0, 0L, 160, 120, false, new int[] {0}, new byte[] {1}));
        // The pause gives the relayed packet time to arrive before the single tick that handles
        // it.
        TestGame.sleep(200);
        client.tick();
        assertTrue(client.drawGui().drawn().stream().anyMatch(d -> d.text().equals("Waiting for the picture...")));

        streamer.relay().sendFrame(frame(new FrameEncoder(160, 120), 160, 120, 0xFF00C000));
        // The texture id is "stream_" plus the streamer's UUID with each '-' turned into '_', so
        // it stays one valid path segment.
        var id = VoiceChatScreenShare.id("stream_" + streamer.id().toString().replace('-', '_'));
        TestGame.tickUntil(() -> client.drawGui().drawn().stream().anyMatch(d -> id.equals(d.id())));
        Drawn picture = client.drawGui().drawn().stream().filter(d -> id.equals(d.id())).findFirst().get();
        // 160x120 on a 427x240 screen fits at twice the size, centred.
        assertEquals(List.of(53, 0, 373, 240), List.of(picture.left(), picture.top(), picture.right(), picture.bottom()));
        DynamicTexture texture = client.getTextureManager().getTexture(id);
        int green = texture.getPixels().getPixel(80, 60);
        // The colour is checked with a margin, not for equality, because JPEG is lossy; 0xFF00C000
        // has green 0xC0 = 192 and red 0.
        assertTrue((green >> 8 & 0xFF) > 150 && (green >> 16 & 0xFF) < 60, Integer.toHexString(green));

        // Escape closes the viewer, stops the watching and sends the streamer an empty viewer
        // list.
        press(InputConstants.KEY_ESCAPE);
        assertNull(client.screen);
        assertFalse(RemoteBroadcasts.isWatching(streamer.id()));
        assertArrayEquals(new UUID[0], streamer.next(StreamPacket.ViewerUpdate.class).viewers());
    }
}
