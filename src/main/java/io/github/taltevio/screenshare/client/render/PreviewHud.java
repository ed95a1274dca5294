/*
 * Draws the local broadcast's latest picture as a thumbnail in the top-right corner of the HUD on
 * every HUD pass, with a red frame, a red corner dot and a grid of viewer faces below it.
 * `register` adds `render` as the last HUD element. `render` pulls the picture from
 * `LocalBroadcast`, pushes its pixels into the shared `StreamTexture`, and draws that texture by
 * its id. When the broadcast is not live or has no picture, the texture is freed instead, so the
 * GPU copy only exists while there is something to show.
 */
package io.github.taltevio.screenshare.client.render;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.LocalBroadcast;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class PreviewHud {

    private static final Identifier ELEMENT_ID = VoiceChatScreenShare.id("live_preview");
    private static final Identifier TEXTURE_ID = VoiceChatScreenShare.id("live_preview_texture");

    private static final int PREVIEW_WIDTH = 80;
    private static final int MARGIN = 6;
    private static final int BORDER = 2;

    private static final int BORDER_COLOUR = 0xFFFF2020;
    private static final int BACKDROP_COLOUR = 0xFF101010;

    private static final int DOT_SIZE = 5;

    private static final int HEAD = 12;
    private static final int HEAD_GAP = 2;

    private static final StreamTexture texture = new StreamTexture(TEXTURE_ID);

    private PreviewHud() {
    }

    public static void register() {
        HudElementRegistry.addLast(ELEMENT_ID, (graphics, tickCounter) -> render(graphics));
    }

    private static void render(GuiGraphicsExtractor graphics) {
        LocalBroadcast.Picture picture = LocalBroadcast.picture();
        if (!LocalBroadcast.isLive() || picture == null) {

            // Only closes when a texture exists, so idle frames do not release the id again and
            // again.
            if (texture.hasPicture()) {
                texture.close();
            }
            return;
        }

        texture.update(picture.argb(), picture.width(), picture.height());

        // Keeps the source aspect ratio at a fixed width of 80: a 1920x1080 picture gives
        // 80*1080/1920 = 45 rows. The floor of 1 stops a very wide picture from collapsing to zero
        // height.
        int height = Math.max(1, PREVIEW_WIDTH * picture.height() / picture.width());
        int right = Minecraft.getInstance().getWindow().getGuiScaledWidth() - MARGIN;
        int left = right - PREVIEW_WIDTH;
        int top = MARGIN;
        int bottom = top + height;

        // The border fill is 2 pixels larger on every side, and the backdrop drawn over it leaves
        // only that 2-pixel red ring visible, so the order of these two fills matters.
        graphics.fill(left - BORDER, top - BORDER, right + BORDER, bottom + BORDER, BORDER_COLOUR);
        graphics.fill(left, top, right, bottom, BACKDROP_COLOUR);

        // Samples the whole picture-sized region from UV 0,0 and scales it into the 80 by `height`
        // box, so the thumbnail always shows the full frame.
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE_ID, left, top, 0.0F, 0.0F, PREVIEW_WIDTH, height, picture.width(), picture.height(), picture.width(), picture.height());

        int dotLeft = left + BORDER + 1;
        int dotTop = top + BORDER + 1;
        graphics.fill(dotLeft, dotTop, dotLeft + DOT_SIZE, dotTop + DOT_SIZE, BORDER_COLOUR);

        // Heads start 3 pixels below the bottom edge of the red border.
        renderViewerHeads(graphics, left, bottom + BORDER + 3);
    }

    private static void renderViewerHeads(GuiGraphicsExtractor graphics, int left, int top) {
        UUID[] viewers = LocalBroadcast.viewers();

        // With 80 / (12 + 2) = 5 heads per row, viewer index 7 lands in column 2, row 1, at x =
        // left + 28 and y = top + 14.
        int perRow = Math.max(1, PREVIEW_WIDTH / (HEAD + HEAD_GAP));
        var minecraft = Minecraft.getInstance();
        for (int i = 0; i < viewers.length; i++) {
            int x = left + (i % perRow) * (HEAD + HEAD_GAP);
            int y = top + (i / perRow) * (HEAD + HEAD_GAP);

            // The level check comes first because `playerOf` dereferences `level`. Viewers who are
            // not among the loaded players get a grey square instead of a face.
            AbstractClientPlayer player = minecraft.level == null ? null : playerOf(viewers[i]);
            if (player != null) {
                PlayerFaceExtractor.extractRenderState(graphics, player.getSkin(), x, y, HEAD);
            } else {
                graphics.fill(x, y, x + HEAD, y + HEAD, 0xFF555555);
            }
        }
    }

    /**
     * Linear scan of the players in the loaded level, matching by UUID; returns null when no
     * loaded player has that id.
     */
    private static AbstractClientPlayer playerOf(UUID id) {
        for (var player : Minecraft.getInstance().level.players()) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }
}
