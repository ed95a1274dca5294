package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the game's GUI draw recorder. Nothing is rendered: each fill, text and blit is kept,
 * with its texture or sprite id and its rectangle, so a test or the example can read what was shown.
 */
public class GuiGraphicsExtractor {

    /** One thing drawn: a "fill", "text", "blit" or "sprite", and where. */
    public record Drawn(String kind, @Nullable Identifier id, String text, int left, int top, int right, int bottom, int colour) {
    }

    private final List<Drawn> drawn = new ArrayList<>();

    public void fill(int left, int top, int right, int bottom, int colour) {
        drawn.add(new Drawn("fill", null, "", left, top, right, bottom, colour));
    }

    public void text(Font font, Component text, int x, int y, int colour, boolean shadow) {
        drawn.add(new Drawn("text", null, text.getString(), x, y, x + font.width(text), y + font.lineHeight, colour));
    }

    public void text(Font font, Component text, int x, int y, int colour) {
        text(font, text, x, y, colour, true);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawn.add(new Drawn("blit", texture, "", x, y, x + width, y + height, 0xFFFFFFFF));
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        drawn.add(new Drawn("sprite", sprite, "", x, y, x + width, y + height, 0xFFFFFFFF));
    }

    /** Host side: everything drawn, in order. */
    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }
}
