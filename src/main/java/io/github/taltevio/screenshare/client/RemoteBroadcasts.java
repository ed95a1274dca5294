package io.github.taltevio.screenshare.client;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.codec.EncodedFrame;
import io.github.taltevio.screenshare.client.codec.FrameDecoder;
import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.client.net.RelayClient;
import io.github.taltevio.screenshare.client.render.StreamTexture;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Watching other players' streams: subscribing through the relay, decoding the
 * frames that arrive, and handing the latest picture to the renderers.
 */
public final class RemoteBroadcasts {
    /**
     * Keyed by streamer. An entry exists only while that stream is watched, and frames for
     * streamers without one are dropped. The map is concurrent because it is read both while
     * decoding frames and while rendering.
     */
    private static final Map<UUID, View> views = new ConcurrentHashMap<>();

    private RemoteBroadcasts() {}

    public static void register() {
        ClientRelay.addListener(
                new ClientRelay.Listener() {
                    @Override
                    public void onFrame(StreamPacket.Frame frame) {
                        decode(frame);
                    }

                    @Override
                    public void onBroadcastsChanged() {
                        // A view with no broadcaster behind it is finished.
                        for (UUID streamer : Set.copyOf(views.keySet())) {
                            if (ClientRelay.broadcastOf(streamer) == null) forget(streamer);
                        }
                    }
                });
    }

    public static Set<UUID> watching() {
        return Set.copyOf(views.keySet());
    }

    public static Set<UUID> watchingIn(ViewMode mode) {
        Set<UUID> result = new HashSet<>();
        views.forEach((streamer, view) -> {
            if (view.mode == mode) result.add(streamer);
        });
        return result;
    }

    public static boolean isWatching(UUID streamer) {
        return views.containsKey(streamer);
    }

    /** The way {@code streamer} is being watched, or {@code null} when they are not. */
    @Nullable
    public static ViewMode viewMode(UUID streamer) {
        View view = views.get(streamer);
        return view == null ? null : view.mode;
    }

    /**
     * The quick toggle used by the nearest-stream shortcut: open a hologram, or
     * stop watching if the stream is already open.
     */
    public static void toggle(UUID streamer) {
        if (isWatching(streamer)) {
            unwatch(streamer);
        } else {
            watch(streamer, ViewMode.HOLOGRAM);
        }
    }

    public static void watch(UUID streamer, ViewMode mode) {
        // Only a streamer the relay currently lists can be watched. If the connection fails,
        // nothing is recorded.
        if (ClientRelay.broadcastOf(streamer) == null) return;
        if (!ClientRelay.connect()) return;
        View existing = views.get(streamer);
        if (existing != null) {
            // Re-watching is how a view is re-placed as well as re-opened; the
            // picture, the decoder, and the subscription are all still good.
            existing.mode = mode;
            return;
        }
        // The view goes in before subscribing, so frames arriving right after the subscription
        // find it instead of being dropped.
        views.put(streamer, new View(streamer, mode));
        RelayClient client = ClientRelay.client();
        if (client != null) client.subscribe(streamer);
    }

    public static void unwatch(UUID streamer) {
        RelayClient client = ClientRelay.client();
        if (client != null) client.unsubscribe(streamer);
        forget(streamer);
    }

    public static void clear() {
        for (UUID streamer : Set.copyOf(views.keySet())) forget(streamer);
    }

    /**
     * The texture for {@code streamer}, or {@code null} until a decodable frame
     * has arrived.
     */
    @Nullable
    public static StreamTexture textureFor(UUID streamer) {
        View view = views.get(streamer);
        if (view == null) return null;
        // getAndSet takes each picture once. If several frames decode between renders, only the
        // latest is uploaded. Holding the view keeps decode from resizing or refilling the
        // buffers until the upload is done.
        synchronized (view) {
            int[] picture = view.pending.getAndSet(null);
            if (picture != null) view.texture.update(picture, view.width, view.height);
        }
        // A view exists before its first frame, so renderers get null rather than an empty
        // texture.
        return view.texture.hasPicture() ? view.texture : null;
    }

    private static void decode(StreamPacket.Frame frame) {
        UUID streamer = frame.streamer();
        if (streamer == null) return;
        View view = views.get(streamer);
        if (view == null) return;

        try {
            boolean changed =
                    view.decoder.apply(
                            new EncodedFrame(
                                    frame.frameId(),
                                    frame.timestampMillis(),
                                    frame.width(),
                                    frame.height(),
                                    frame.keyframe(),
                                    frame.tileIndices(),
                                    frame.atlasJpeg()));
            // A frame that changed nothing leaves the last handed-over picture in place.
            if (!changed) return;

            int[] canvas = view.decoder.canvas();
            if (canvas == null) return;

            // The size, the buffers and pending change together while the view is held, so the
            // render thread never pairs a picture with another size or uploads a buffer being
            // written.
            synchronized (view) {
                // When the size changes, both buffers are reallocated at the new canvas length,
                // and the alternation restarts at the first one.
                if (view.width != view.decoder.width() || view.height != view.decoder.height()) {
                    view.width = view.decoder.width();
                    view.height = view.decoder.height();
                    view.buffers = new int[][] {new int[canvas.length], new int[canvas.length]};
                    view.nextBuffer = 0;
                }

                // Hand over a copy in one of two alternating buffers instead of
                // sharing the decoder's canvas.
                int[] target = view.buffers[view.nextBuffer];
                // Alternating means the next frame is written into the other array, not the one
                // just published to pending.
                view.nextBuffer ^= 1;
                System.arraycopy(canvas, 0, target, 0, canvas.length);
                view.pending.set(target);
            }
        } catch (IOException e) {
            VoiceChatScreenShare.LOGGER.debug(
                    "Dropped a bad frame from {}: {}", streamer, e.getMessage());
        }
    }

    private static void forget(UUID streamer) {
        // Removing first means any later frame for this streamer finds no view and is ignored.
        View view = views.remove(streamer);
        if (view != null) {
            // The texture is freed on the render thread.
            Minecraft.getInstance().execute(view.texture::close);
        }
    }

    /** Where a view is shown. */
    public enum ViewMode {
        HOLOGRAM,
        FULLSCREEN,
        WINDOW
    }

    /**
     * Per-streamer state: decoder, texture and the one-slot handoff of the newest picture. The
     * mode is volatile because watch can change it on an existing view.
     */
    private static final class View {
        private final FrameDecoder decoder = new FrameDecoder();
        private final StreamTexture texture;
        private final AtomicReference<int[]> pending = new AtomicReference<>();
        private volatile ViewMode mode;

        private int[][] buffers = new int[2][];
        private int nextBuffer;
        private int width;
        private int height;

        /**
         * The texture id uses the UUID with '-' turned into '_', for example "stream_" followed by
         * the UUID's five underscore-joined groups.
         */
        View(UUID streamer, ViewMode mode) {
            this.mode = mode;
            this.texture =
                    new StreamTexture(
                            VoiceChatScreenShare.id(
                                    "stream_" + streamer.toString().replace('-', '_')));
        }
    }
}
