package io.github.taltevio.screenshare.client.audio;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import io.github.taltevio.screenshare.ScreenSharePlugin;
import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.client.net.RelayClient;
import io.github.taltevio.screenshare.net.StreamPacket;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.jetbrains.annotations.Nullable;

/** Captures the sound of this computer and sends it with the local broadcast. */
public final class AudioBroadcast {

    /**
     * Voice chat's Opus runs at 48 kHz mono with 20 ms frames, so one frame is 960 samples.
     */
    private static final int SAMPLE_RATE = 48_000;
    private static final int FRAME_SAMPLES = 960;
    private static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);

    private static @Nullable Thread worker;
    /** Kept so stop() can close it: closing is what wakes a read blocked on the line. */
    private static volatile @Nullable TargetDataLine line;
    /** A missing API or input line is told once, not on every broadcast. */
    private static volatile boolean warned;

    private AudioBroadcast() {
    }

    public static synchronized void start() {
        if (worker != null) return;
        worker = Thread.ofPlatform().name("screenshare-audio").daemon(true).start(AudioBroadcast::run);
    }

    public static void stop() {
        Thread active;
        synchronized (AudioBroadcast.class) {
            active = worker;
            worker = null;
        }
        if (active == null) return;
        active.interrupt();
        TargetDataLine open = line;
        if (open != null) open.close();
        try {
            active.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void run() {
        VoicechatClientApi api = ScreenSharePlugin.clientApi();
        if (api == null) {
            warnOnce("Voice chat is not ready, broadcasting without sound");
            return;
        }
        TargetDataLine input;
        try {
            input = AudioSystem.getTargetDataLine(FORMAT);
            // Four frames of buffer: enough to ride out a slow encode without adding much delay.
            input.open(FORMAT, FRAME_SAMPLES * 2 * 4);
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            warnOnce("No sound input to share, broadcasting without sound: " + e.getMessage());
            return;
        }
        line = input;
        OpusEncoder encoder = api.createEncoder(OpusEncoderMode.AUDIO);
        try {
            input.start();
            byte[] bytes = new byte[FRAME_SAMPLES * 2];
            short[] samples = new short[FRAME_SAMPLES];
            int sequence = 0;
            while (!Thread.currentThread().isInterrupted()) {
                // A short read means the line was closed by stop().
                if (input.read(bytes, 0, bytes.length) < bytes.length) break;
                for (int i = 0; i < FRAME_SAMPLES; i++) {
                    // Little-endian 16-bit, as FORMAT asks for.
                    samples[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
                }
                RelayClient relay = ClientRelay.client();
                // Frames captured while the relay is away are dropped, but the sequence still
                // rises, so viewers see the gap.
                byte[] opus = encoder.encode(samples);
                if (relay != null) relay.sendAudio(new StreamPacket.Audio(null, sequence, opus));
                sequence++;
            }
        } finally {
            line = null;
            input.close();
            encoder.close();
        }
    }

    private static void warnOnce(String message) {
        if (warned) return;
        warned = true;
        VoiceChatScreenShare.LOGGER.warn(message);
    }
}
