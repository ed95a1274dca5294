package io.github.taltevio.screenshare.client;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.audio.AudioBroadcast;
import io.github.taltevio.screenshare.client.capture.CaptureException;
import io.github.taltevio.screenshare.client.capture.CaptureSource;
import io.github.taltevio.screenshare.client.capture.CapturedFrame;
import io.github.taltevio.screenshare.client.capture.ScreenCapture;
import io.github.taltevio.screenshare.client.capture.ScreenCapturer;
import io.github.taltevio.screenshare.client.codec.EncodedFrame;
import io.github.taltevio.screenshare.client.codec.FrameEncoder;
import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.client.net.RelayClient;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/** The screen-capture loop that runs while this player shares their own screen. */
public final class LocalBroadcast {

    /** How the streamed screen is displayed in the 3D world. */
    public enum DisplayMode { EYE, CINEMA }

    private static volatile DisplayMode displayMode = DisplayMode.EYE;
    private static volatile boolean audioEnabled;

    public static DisplayMode displayMode() { return displayMode; }

    public static boolean isAudioEnabled() { return audioEnabled; }

    /**
     * The flag is kept even when not live, so the next start() picks it up; while live it takes
     * effect at once.
     */
    public static void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        if (!live.get()) return;
        if (enabled) AudioBroadcast.start(); else AudioBroadcast.stop();
    }

    public static void setDisplayMode(DisplayMode mode) { displayMode = mode; }

    public static void toggleDisplayMode() {
        displayMode = (displayMode == DisplayMode.EYE) ? DisplayMode.CINEMA : DisplayMode.EYE;
    }

    /** A frame to preview: the scaled pixels plus their size. */
    public record Picture(int[] argb, int width, int height) {}

    private static final AtomicReference<Picture> latest = new AtomicReference<>();
    private static final AtomicBoolean live = new AtomicBoolean();
    private static final AtomicReference<String> lastError = new AtomicReference<>();
    /**
     * Starts as an empty array, never null, so callers of viewers() can iterate without a check.
     */
    private static final AtomicReference<UUID[]> viewers = new AtomicReference<>(new UUID[0]);
    /** Set when a relay viewer joins and the next outgoing frame should be a keyframe. */
    private static final AtomicBoolean keyframeWanted = new AtomicBoolean();
    /**
     * The relay answers this player's own StopBroadcast with BroadcastStopped, which ends whatever
     * session is live when it arrives; counted down when that answer has come.
     */
    private static volatile @Nullable CountDownLatch stopAnswer;
    /** The capture thread for the current session, or {@code null} when not sharing. */
    private static volatile @Nullable Thread worker;
    /** Height of the frames sent to viewers, in pixels. */
    private static volatile int targetHeight = 720;
    private static volatile int fps = 30;
    /** Whether the current session is sharing to this player's group only. */
    private static volatile boolean groupOnly;
    /** Frames encoded in the current session. */
    private static volatile long framesSent;
    /** Encoded bytes sent in the current session. */
    private static volatile long bytesSent;

    private LocalBroadcast() {}

    /** The frame height broadcast quality, in pixels. */
    public static int targetHeight() { return targetHeight; }

    /** The frame rate while sharing. */
    public static int fps() { return fps; }

    /**
     * Sets the broadcast quality, applying it right away by restarting the session if this player is
     * already live.
     */
    public static void setQuality(int height, int frameRate) {
        // run() reads targetHeight and fps only once per session, so a live session must be
        // restarted for new values to apply; the group scope is kept across the restart.
        targetHeight = height;
        fps = frameRate;
        if (live.get()) {
            boolean group = groupOnly;
            stop();
            start(group);
        }
    }

    public static void register() {
        ClientRelay.addListener(new ClientRelay.Listener() {
            @Override public void onViewerJoined(UUID viewer) {
                keyframeWanted.set(true);
            }

            @Override public void onViewersChanged(UUID streamer, UUID[] watching) {
                viewers.set(watching);
            }

            @Override public void onOwnBroadcastStopped() {
                stop();
                CountDownLatch answer = stopAnswer;
                if (answer != null) answer.countDown();
            }

            @Override public void onFailure(String reason) {
                if (live.get()) fail(reason);
            }
        });
    }

    public static boolean isLive() { return live.get(); }

    public static @Nullable Picture picture() {
        return latest.get();
    }

    public static @Nullable String lastError() { return lastError.get(); }

    /** Frames encoded in the current live session. */
    public static long framesSent() { return framesSent; }

    /** Encoded bytes sent in the current live session. */
    public static long bytesSent() { return bytesSent; }

    /** Everyone currently watching this player's stream, as far as the server knows. */
    public static UUID[] viewers() { return viewers.get(); }

    /** Whether the current session is sharing to this player's group only. */
    public static boolean isGroupOnly() { return groupOnly; }

    /** Starts sharing toward {@code toGroup}, or stops if already live (use {@link #request} to pick a scope). */
    public static void toggle(boolean toGroup) {
        if (live.get()) stop(); else start(toGroup);
    }

    /**
     * Requests a share toward {@code toGroup}. Starts when nothing is live; stops when already live for that
     * same scope; restarts toward {@code toGroup} when already live for the other scope.
     */
    public static void request(boolean toGroup) {
        // Live for the other scope: stop first, because start() does nothing while live is still
        // set.
        if (live.get()) {
            if (groupOnly == toGroup) {
                stop();
                return;
            }
            stop();
        }
        start(toGroup);
    }

    public static void start(boolean toGroup) {
        // A restart waits for the answer to the last session's stop, so that answer cannot end
        // this session.
        CountDownLatch answer = stopAnswer;
        if (answer != null) {
            try {
                answer.await(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            stopAnswer = null;
        }
        // Only one caller can turn live on; a second start() while sharing is a no-op. Per-session
        // state is reset before the capture thread starts reading it.
        if (!live.compareAndSet(false, true)) return;
        lastError.set(null);
        viewers.set(new UUID[0]);
        framesSent = 0L;
        bytesSent = 0L;
        groupOnly = toGroup;
        // Empties the raw-frame pool so arrays sized for a previous session are not reused and the
        // allocation count starts from zero.
        pendingRaw.set(null);
        freeRaw.clear();
        rawAllocated.set(0);
        worker = Thread.ofPlatform().name("screenshare-capture").daemon(true).start(LocalBroadcast::run);
        if (audioEnabled) AudioBroadcast.start();
    }

    public static void stop() {
        // Only the call that turns live off does the teardown, so repeated stop() calls are
        // harmless.
        if (!live.compareAndSet(true, false)) return;
        AudioBroadcast.stop();
        Thread active = worker;
        worker = null;
        if (active != null) {
            active.interrupt();
            try {
                // Waits at most 500 ms for the capture thread; its finally block sends
                // stopBroadcast.
                active.join(500L);
            } catch (InterruptedException ignored) {
                // Keeps the caller's interrupt status rather than swallowing it.
                Thread.currentThread().interrupt();
            }
        }
        latest.set(null);
    }

    private static void run() {
        // try-with-resources closes the capturer on every exit path, including failures.
        try (ScreenCapturer capturer = ScreenCapture.create()) {
            List<CaptureSource> sources = capturer.listSources();
            if (sources.isEmpty()) {
                fail(capturer.isSupported()
                        ? "No screen found to share"
                        : "Sharing your screen is not supported on this system yet");
                return;
            }

            // Only the first listed source is shared.
            CaptureSource source = sources.get(0);
            capturer.start(source);
            // Integer division: 720 gives 1280, while 480 gives 853 (7680 / 9, rounded down).
            int width = targetHeight * 16 / 9; // a 16:9 frame

            // Tell the server to start relaying this stream, if a relay is available.
            RelayClient relay = ClientRelay.connect() ? ClientRelay.client() : null;
            if (relay != null) {
                relay.startBroadcast(groupOnly, width, targetHeight);
            } else {
                VoiceChatScreenShare.LOGGER.info("No relay available, showing a local preview only");
            }

            VoiceChatScreenShare.LOGGER.info("Sharing {} at {}x{}", source.title(), width, targetHeight);

            // 30 fps gives 33 ms. fps must be above zero: 0 throws ArithmeticException here, which
            // the generic catch turns into a failure.
            long frameInterval = 1000L / fps;
            Thread encoderThread = Thread.ofPlatform().name("screenshare-encode").daemon(true)
                    .start(() -> encodeLoop(width, targetHeight, relay));
            try {
                while (live.get() && !Thread.currentThread().isInterrupted()) {
                    // The deadline is taken before grabbing, so capture time counts toward the
                    // interval; a slow grab skips the sleep entirely.
                    long deadline = System.currentTimeMillis() + frameInterval;
                    CapturedFrame captured = capturer.grabFrame();
                    if (captured != null) {
                        publishRaw(captured);
                    }
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining > 0) Thread.sleep(remaining);
                }
            } finally {
                // However the capture loop ends, the encoder thread is told to stop too.
                encoderThread.interrupt();
            }
        } catch (InterruptedException e) {
            // An interrupt from stop() is a normal end, so no error is recorded.
            Thread.currentThread().interrupt();
        } catch (CaptureException e) {
            fail(e.getMessage());
        } catch (Exception e) {
            VoiceChatScreenShare.LOGGER.error("Screen sharing stopped unexpectedly", e);
            fail("Screen sharing stopped unexpectedly");
        } finally {
            // Also runs after fail() or a thrown exception, so live, the sound and the preview
            // never outlast the capture thread. A session started after stop() gave up waiting
            // for this thread belongs to another thread and is left running.
            if (worker == Thread.currentThread() || !live.get()) {
                live.set(false);
                AudioBroadcast.stop();
                latest.set(null);
                viewers.set(new UUID[0]);
                RelayClient relay = ClientRelay.client();
                if (relay != null) {
                    stopAnswer = new CountDownLatch(1);
                    relay.stopBroadcast();
                }
            }
        }
    }

    /** A captured screen on its way between the capture thread and the encoder thread. */
    private record RawFrame(int[] argb, int width, int height) {}

    /** The newest captured frame, freshly copied by the capture thread — latest wins, old ones drop. */
    private static final AtomicReference<RawFrame> pendingRaw = new AtomicReference<>();

    /** Full-size pixel arrays recycled between the two threads, so steady state allocates nothing. */
    private static final BlockingQueue<int[]> freeRaw = new ArrayBlockingQueue<>(2);

    /** How many raw-frame arrays are currently allocated — bounds memory if the encoder stalls. */
    private static final AtomicInteger rawAllocated = new AtomicInteger();

    /**
     * Copies {@code captured} into a recycled array and hands it to the encoder, replacing — and recycling
     * — any frame that was never taken. When no array is free and two are already allocated, the
     * frame is dropped instead of allocating another.
     */
    private static void publishRaw(CapturedFrame captured) {
        // Pixel count, one int per ARGB pixel.
        int needed = captured.width() * captured.height();
        int[] buffer = freeRaw.poll();
        if (buffer != null && buffer.length != needed) {
            // A pooled array of another size is dropped and uncounted so a new one of the right
            // size can be allocated.
            rawAllocated.decrementAndGet(); // a stale size from before a resize — let it be collected
            buffer = null;
        }
        if (buffer == null) {
            // Two arrays cover one pending frame plus one held by the encoder; a third would only
            // pile up behind a stalled encoder.
            if (rawAllocated.get() >= 2) return; // already two alive: drop the frame, never allocate
            buffer = new int[needed];
            rawAllocated.incrementAndGet();
        }
        System.arraycopy(captured.argb(), 0, buffer, 0, needed);
        RawFrame dropped = pendingRaw.getAndSet(new RawFrame(buffer, captured.width(), captured.height()));
        // The pool holds two arrays, so offer never blocks.
        if (dropped != null) freeRaw.offer(dropped.argb());
    }

    /** Encodes the newest captured frame and relays it — everything but capturing, off the render thread. */
    private static void encodeLoop(int width, int height, @Nullable RelayClient relay) {
        FrameEncoder encoder = new FrameEncoder(width, height);
        // Preview pictures alternate between two arrays: the render thread may still hold the last one.
        int[][] preview = {new int[width * height], new int[width * height]};
        int nextPreview = 0;
        try {
            StreamPacket.Placement lastPlacement = null;
            while (live.get() && !Thread.currentThread().isInterrupted()) {
                // A viewer who just connected must not wait for the next natural keyframe.
                boolean newViewer = keyframeWanted.compareAndSet(true, false);
                if (newViewer) encoder.requestKeyframe();

                // Tell viewers where (and whether) this player's screen sits in the world, before any frame.
                if (relay != null) {
                    StreamPacket.Placement current = currentPlacement();
                    // lastPlacement starts null, so the first pass always sends; afterwards only
                    // on change or for a new viewer.
                    if (newViewer || !current.equals(lastPlacement)) {
                        relay.sendPlacement(current);
                        lastPlacement = current;
                    }
                }

                // Takes the frame and leaves the slot empty, so publishRaw's next swap sees
                // nothing to recycle.
                RawFrame raw = pendingRaw.getAndSet(null);
                if (raw == null) {
                    // Short poll while the capture thread has produced nothing new.
                    Thread.sleep(2L);
                    continue;
                }

                try {
                    EncodedFrame encoded = encoder.encode(
                            new CapturedFrame(raw.width(), raw.height(), raw.argb()));
                    // The finally block still returns the array to the pool on this skip.
                    if (encoded == null) continue;

                    framesSent++;
                    bytesSent += encoded.byteSize();
                    if (relay != null) {
                        relay.sendFrame(new StreamPacket.Frame(null,
                                encoded.frameId(), encoded.timestampMillis(),
                                encoded.width(), encoded.height(), encoded.keyframe(),
                                encoded.tileIndices(), encoded.atlasJpeg()));
                    }

                    int[] scaled = encoder.scaledPixels();
                    int[] target = preview[nextPreview];
                    nextPreview ^= 1;
                    // Copies no more than either array holds.
                    System.arraycopy(scaled, 0, target, 0, Math.min(scaled.length, target.length));
                    latest.set(new Picture(target, encoded.width(), encoded.height()));
                } finally {
                    // Runs on skip and on exceptions too, otherwise the two-array cap would
                    // eventually drop every frame.
                    freeRaw.offer(raw.argb()); // the encoder is done with this frame's pixels
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            VoiceChatScreenShare.LOGGER.error("Encoding stopped unexpectedly", e);
            // fail() clears live, which also ends the capture loop.
            fail("Screen sharing stopped unexpectedly");
        }
    }

    /** Reads this player's current cinema placement to send with the stream. */
    private static StreamPacket.Placement currentPlacement() {
        CinemaPlacement p = PlacementController.placement();
        // Visible only in CINEMA mode once a placement exists; otherwise a hidden placement with
        // zeroed fields is sent.
        if (displayMode == DisplayMode.CINEMA && p != null) {
            return new StreamPacket.Placement(null, true,
                    p.pos().x, p.pos().y, p.pos().z, p.scale(), p.yaw(), p.tilt());
        }
        return new StreamPacket.Placement(null, false, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Does not join or clean up; the capture loop sees live turn false and its finally does the
     * teardown. The error stays readable until the next start().
     */
    private static void fail(String reason) {
        lastError.set(reason);
        live.set(false);
        VoiceChatScreenShare.LOGGER.warn("Screen sharing stopped: {}", reason);
    }
}
