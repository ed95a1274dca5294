/*
 * Fills the screen with black each frame, then draws the watched player's stream texture centred
 * and letterboxed. While no picture exists yet, it shows a centred waiting message instead. The
 * texture is looked up from RemoteBroadcasts by UUID on every render, so a texture that appears
 * after opening is picked up. Closing calls RemoteBroadcasts.unwatch for the same UUID, and the
 * game keeps running underneath.
 */
package io.github.taltevio.screenshare.client.gui;

import io.github.taltevio.screenshare.client.RemoteBroadcasts;
import io.github.taltevio.screenshare.client.render.StreamTexture;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

/**
 * Fullscreen view of a broadcast, drawing its {@link StreamTexture} scaled to fit the screen.
 * Closing it stops watching the stream.
 */
public class FullscreenViewer extends Screen {
    private final UUID streamer;

    public FullscreenViewer(UUID streamer) {
        super(Component.translatable("screen.voice-chat-screen-share.fullscreen"));
        this.streamer = streamer;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xFF000000);
        StreamTexture texture = RemoteBroadcasts.textureFor(streamer);
        if (texture != null && texture.hasPicture()) {
            int tw = texture.width();
            int th = texture.height();
            // The smaller axis ratio makes the whole picture fit. For example, a 1280x720 stream
            // on a 960x600 screen gives min(0.75, 0.833) = 0.75 and is drawn at 960x540, leaving
            // 30 black pixels above and below.
            float scale = Math.min((float) width / tw, (float) height / th);
            int drawWidth = Math.round(tw * scale);
            int drawHeight = Math.round(th * scale);
            int x = (width - drawWidth) / 2;
            int y = (height - drawHeight) / 2;
            // The full source region, 0,0 to tw,th, is stretched onto drawWidth by drawHeight.
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture.id(), x, y, 0, 0, drawWidth, drawHeight, tw, th, tw, th);
        } else {
            Component waiting = Component.translatable("screen.voice-chat-screen-share.waiting");
            graphics.text(font, waiting, (width - font.width(waiting.getString())) / 2, height / 2, 0xFFAAAAAA);
        }
    }

    @Override
    public void onClose() {
        RemoteBroadcasts.unwatch(streamer);
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
