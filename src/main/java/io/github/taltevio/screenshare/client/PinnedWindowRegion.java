package io.github.taltevio.screenshare.client;

import io.github.taltevio.screenshare.client.render.StreamTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Where the pinned broadcast windows are on screen, used for hit-testing clicks. */
public final class PinnedWindowRegion {

    /** Space between stacked windows, in pixels. */
    public static final int GAP = 4;

    /** Distance from the screen's bottom edge, in pixels. */
    public static final int MARGIN = 6;

    /** Side length of the close and resize corners, for clicking. */
    public static final int CORNER = 10;

    /** A laid-out window: who it shows, and where it sits. */
    public record Window(UUID streamer, int left, int top, int width, int height) {

        public boolean contains(double mouseX, double mouseY) {
            // Half-open ranges, so adjacent windows never both claim a pixel.
            return mouseX >= left && mouseX < left + width
                    && mouseY >= top && mouseY < top + height;
        }

        /** Whether a point sits on the close corner. */
        public boolean inCloseCorner(double mouseX, double mouseY) {
            // A CORNER-sized square at the top-right.
            return mouseX >= left + width - CORNER && mouseX < left + width
                    && mouseY >= top && mouseY < top + CORNER;
        }

        /** Whether a point sits on the resize corner. */
        public boolean inResizeCorner(double mouseX, double mouseY) {
            // A CORNER-sized square at the bottom-right.
            return mouseX >= left + width - CORNER && mouseX < left + width
                    && mouseY >= top + height - CORNER && mouseY < top + height;
        }
    }

    private PinnedWindowRegion() {}

    /** The windows as they would be laid out this frame, for each watched stream with a picture. */
    public static List<Window> layout() {
        List<Window> windows = new ArrayList<>();
        int width = PinnedWindowSettings.width();
        int left = PinnedWindowSettings.x();

        List<StreamTexture> textures = new ArrayList<>();
        List<UUID> streamers = new ArrayList<>();
        int totalHeight = 0;
        for (UUID streamer : RemoteBroadcasts.watchingIn(RemoteBroadcasts.ViewMode.WINDOW)) {
            StreamTexture texture = RemoteBroadcasts.textureFor(streamer);
            // Streams without a picture take no space, so hit-testing matches what is actually
            // drawn.
            if (texture == null || !texture.hasPicture()) continue;
            textures.add(texture);
            streamers.add(streamer);
            // Keeps the stream's aspect: width 160 with a 1280×720 texture gives 90, plus GAP;
            // never below 1.
            totalHeight += Math.max(1, width * texture.height() / texture.width()) + GAP;
        }

        // Unplaced windows stack up from the bottom. totalHeight ends with one extra GAP, which +
        // GAP cancels: screen 270 with one 90-high window gives top 174, bottom 264, MARGIN above
        // the edge.
        int top = PinnedWindowSettings.isPlaced()
                ? PinnedWindowSettings.y()
                : Minecraft.getInstance().getWindow().getGuiScaledHeight() - totalHeight
                        - MARGIN + GAP;

        for (int i = 0; i < textures.size(); i++) {
            StreamTexture texture = textures.get(i);
            // Same formula as in the sum, so the stack fills exactly totalHeight.
            int height = Math.max(1, width * texture.height() / texture.width());
            windows.add(new Window(streamers.get(i), left, top, width, height));
            top += height + GAP;
        }
        return windows;
    }
}
