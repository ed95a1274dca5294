/*
 * Registers a HUD element, added last, that each frame walks the window layout from
 * PinnedWindowRegion, skips any streamer whose texture is missing or has no picture yet, and draws
 * each feed into its rectangle over a one-pixel frame. While PinnedWindowEditor reports the
 * windows editable, the frame turns blue, each window gets a close square and a resize square of
 * size PinnedWindowRegion.CORNER, and a hint appears below the first window in the layout.
 */
package io.github.taltevio.screenshare.client.render;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.PinnedWindowEditor;
import io.github.taltevio.screenshare.client.PinnedWindowRegion;
import io.github.taltevio.screenshare.client.RemoteBroadcasts;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Draws pinned stream windows on the HUD, with close and resize handles while editing. */
public final class PinnedWindowHud {

    private static final Identifier ELEMENT_ID =
            VoiceChatScreenShare.id("pinned_windows");

    private static final int BORDER = 0xFF000000;
    private static final int EDIT_BORDER = 0xFF60C0FF;
    private static final int CLOSE_COLOUR = 0xFFC03030;
    private static final int RESIZE_COLOUR = 0xFF60C0FF;

    private PinnedWindowHud() {
    }

    public static void register() {
        HudElementRegistry.addLast(ELEMENT_ID, (graphics, tickCounter) -> {
            boolean editing = PinnedWindowEditor.isEditable();
            for (PinnedWindowRegion.Window window : PinnedWindowRegion.layout()) {
                StreamTexture stream = RemoteBroadcasts.textureFor(window.streamer());
                if (stream == null || !stream.hasPicture()) continue;

                int left = window.left();
                int top = window.top();
                int width = window.width();
                int height = window.height();

                // One-pixel border around the window, highlighted while editing.
                graphics.fill(left - 1, top - 1, left + width + 1, top + height + 1,
                        editing ? EDIT_BORDER : BORDER);

                // The whole stream texture, from 0,0 to its own width and height, is stretched
                // onto the window's rectangle, so the window's shape decides the picture's aspect.
                graphics.blit(RenderPipelines.GUI_TEXTURED, stream.id(), left, top, 0, 0, width, height,
                        stream.width(), stream.height(), stream.width(), stream.height());

                if (editing) drawCorners(graphics, window);
            }

            // The hint always follows layout().get(0), even when that window's feed was skipped
            // above for having no picture; it sits 4 pixels below the window's bottom edge.
            if (editing && !PinnedWindowRegion.layout().isEmpty()) {
                // Hint shown once, under the first window.
                PinnedWindowRegion.Window first = PinnedWindowRegion.layout().get(0);
                Component hint = Component.translatable("message.voice-chat-screen-share.window_hint");
                graphics.text(Minecraft.getInstance().font, hint,
                        first.left(), first.top() + first.height() + 4, 0xFFFFFFFF, true);
            }
        });
    }

    private static void drawCorners(GuiGraphicsExtractor graphics, PinnedWindowRegion.Window window) {
        // One past the window's last column, so each corner square covers the CORNER columns
        // ending at the right edge.
        int right = window.left() + window.width();

        // Close button in the top-right corner.
        graphics.fill(right - PinnedWindowRegion.CORNER, window.top(), right, window.top() + PinnedWindowRegion.CORNER,
                CLOSE_COLOUR);
        // The "x" sits 3 pixels in from the close square's left edge and 1 pixel below the top,
        // drawn without shadow.
        graphics.text(Minecraft.getInstance().font, Component.literal("x"), right - PinnedWindowRegion.CORNER + 3, window.top() + 1, 0xFFFFFFFF, false);

        // Resize handle in the bottom-right corner.
        int bottom = window.top() + window.height();
        graphics.fill(right - PinnedWindowRegion.CORNER, bottom - PinnedWindowRegion.CORNER, right, bottom, RESIZE_COLOUR);
    }
}
