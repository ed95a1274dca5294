/*
 * Exercises the quality screen and broadcast sound through the running client. It checks that a
 * new resolution and frame rate take effect on a live broadcast, that the audio toggle works, and
 * that outgoing sound reaches a subscriber as ordered Opus frames. It also checks that sound from
 * a watched stream plays on the voice chat channel at the right loudness and pitch. One game is
 * started for the whole class, so each test stops its broadcast, closes its screen or restores the
 * audio setting before it ends.
 */
package io.github.taltevio.screenshare;

import static io.github.taltevio.screenshare.TestGame.click;
import static io.github.taltevio.screenshare.TestGame.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import gamehost.Game;

import io.github.taltevio.screenshare.TestGame.Peer;
import io.github.taltevio.screenshare.client.LocalBroadcast;
import io.github.taltevio.screenshare.client.RemoteBroadcasts;
import io.github.taltevio.screenshare.net.StreamPacket;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 13 and 14: the quality screen, and the sound sent with a broadcast and played from a watched one. */
class QualityAudioTest {

    /**
     * Shared by every test because start runs once; self is the local player's profile id, which
     * viewers expect as the streamer on audio packets.
     */
    private static Minecraft client;
    private static UUID self;

    @BeforeAll
    static void start(@TempDir Path dir) {
        client = TestGame.start(dir);
        self = client.getUser().getProfileId();
    }

    @Test
    void qualityRestartsALiveBroadcastAtTheNewSizeAndTurnsAudioOnAndOff() {
        Peer viewer = TestGame.peer("Viewer");
        // B then Go starts a broadcast, which with no quality chosen reaches the viewer at 720
        // lines.
        press(InputConstants.KEY_B);
        click("Go");
        assertEquals(720, viewer.next(StreamPacket.BroadcastStarted.class).height());
        // G opens the menu holding Quality, and the 480p and 15 fps choices apply to the live
        // broadcast at once.
        press(InputConstants.KEY_G);
        click("Quality");
        click("480p");
        click("15 fps");
        assertEquals(480, LocalBroadcast.targetHeight());
        assertEquals(15, LocalBroadcast.fps());
        // The button for the current height is disabled, so the same option cannot be chosen
        // again.
        assertFalse(client.screen.children().stream().filter(b -> b.getMessage().getString().equals("480p")).findFirst().get().active);
        StreamPacket.BroadcastStarted restarted = viewer.next(StreamPacket.BroadcastStarted.class);
        // The width follows 16:9: 480 times 16 divided by 9 is 853.3, cut to 853.
        assertEquals(List.of(853, 480), List.of(restarted.width(), restarted.height()));
        // After the restart has settled, the broadcast must still be live rather than stopped.
        TestGame.sleep(300);
        assertTrue(LocalBroadcast.isLive());

        // The label shows the current state, so clicking Audio: Off turns audio on and relabels
        // the button Audio: On.
        click("Audio: Off");
        assertTrue(LocalBroadcast.isAudioEnabled());
        click("Audio: On");
        assertFalse(LocalBroadcast.isAudioEnabled());
        // Stopping and closing the screen leaves no broadcast and no screen for the next test.
        LocalBroadcast.stop();
        client.setScreenAndShow(null);
    }

    @Test
    void theBroadcastSendsItsSoundAsOpusFramesInSequence() {
        Peer viewer = TestGame.peer("Listener");
        // Audio is switched on before Go, so this broadcast starts with sound.
        LocalBroadcast.setAudioEnabled(true);
        press(InputConstants.KEY_B);
        click("Go");
        viewer.next(StreamPacket.BroadcastStarted.class);
        // Subscribing is what makes the relay forward the audio packets to this peer.
        viewer.relay().subscribe(self);
        OpusDecoder decoder = Game.VOICECHAT.createDecoder();
        int last = -1;
        // Twenty packets in a row must each name this player as streamer, raise the sequence
        // number and decode to 960 samples, which is 20 ms at 48000 Hz.
        for (int i = 0; i < 20; i++) {
            StreamPacket.Audio audio = viewer.next(StreamPacket.Audio.class);
            assertEquals(self, audio.streamer());
            assertTrue(audio.sequence() > last, audio.sequence() + " after " + last);
            last = audio.sequence();
            assertEquals(960, decoder.decode(audio.opus()).length);
        }
        // A share the relay refuses ends through its failure, and the sound stops with it.
        press(InputConstants.KEY_G);
        click("Share with your group");
        // The wait ends only once the broadcast is down and no thread named screenshare-audio
        // remains, so the failure must also stop the sound capture.
        TestGame.tickUntil(() -> !LocalBroadcast.isLive()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("screenshare-audio")));
        client.setScreenAndShow(null);
        // Restores audio to off so later tests start without sound.
        LocalBroadcast.setAudioEnabled(false);
    }

    @Test
    void aWatchedStreamsSoundPlaysOnItsVoiceChatChannel() {
        Peer streamer = TestGame.peer("Musician");
        streamer.relay().startBroadcast(false, 1280, 720);
        TestGame.tickUntil(() -> io.github.taltevio.screenshare.client.net.ClientRelay.broadcastOf(streamer.id()) != null);
        // Watching and then waiting for the ViewerUpdate puts the subscription in place before any
        // audio is sent.
        RemoteBroadcasts.watch(streamer.id(), RemoteBroadcasts.ViewMode.WINDOW);
        streamer.next(StreamPacket.ViewerUpdate.class);

        // Half a second of a 440 Hz tone at a quarter of full scale.
        OpusEncoder encoder = Game.VOICECHAT.createEncoder(OpusEncoderMode.AUDIO);
        // 25 frames of 960 samples at 48000 Hz make 0.5 s, and the amplitude 8192 is a quarter of
        // 32768.
        for (int frame = 0; frame < 25; frame++) {
            short[] samples = new short[960];
            for (int i = 0; i < 960; i++) {
                // The phase uses the running sample index frame*960+i, so the sine continues
                // across frames without a jump.
                samples[i] = (short) (8192 * Math.sin(2 * Math.PI * 440 * (frame * 960 + i) / 48000.0));
            }
            // The streamer field is left null, and the relay is expected to fill in the sender's
            // id.
            streamer.relay().sendAudio(new StreamPacket.Audio(null, frame, encoder.encode(samples)));
        }
        TestGame.tickUntil(() -> Game.VOICECHAT.played(streamer.id()).size() == 25);

        // The second half, past the codec's start-up.
        List<short[]> played = Game.VOICECHAT.played(streamer.id()).subList(12, 25);
        double energy = 0;
        int crossings = 0;
        short previous = 0;
        for (short[] samples : played) {
            for (short sample : samples) {
                energy += sample * (double) sample;
                // Only rises from negative to non-negative are counted, which gives one crossing
                // per cycle.
                if (previous < 0 && sample >= 0) crossings++;
                previous = sample;
            }
        }
        // RMS over 13 × 960 = 12480 samples; a sine of amplitude 8192 has an RMS of 8192/√2 ≈
        // 5793, and the check allows 15% of 8192 either way.
        double rms = Math.sqrt(energy / (played.size() * 960));
        // The crossings are divided by the 12480/48000 = 0.26 s they cover, so a 440 Hz tone gives
        // about 114 crossings, within 20 Hz of 440.
        double hertz = crossings / (played.size() * 960 / 48000.0);
        assertEquals(8192 / Math.sqrt(2), rms, 8192 * 0.15);
        assertEquals(440, hertz, 20);
    }
}
