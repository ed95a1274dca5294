package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Stand-in for the game's icon button: a button drawn as a sprite, its label shown only as a tooltip. */
public class SpriteIconButton extends Button {

    private final Identifier sprite;
    private final int spriteWidth;
    private final int spriteHeight;

    private SpriteIconButton(Builder builder) {
        super(0, 0, builder.width, builder.height, builder.message, builder.onPress);
        this.sprite = builder.sprite;
        this.spriteWidth = builder.spriteWidth;
        this.spriteHeight = builder.spriteHeight;
    }

    /**
     * The iconOnly flag is ignored; in the game it picks a centred icon or an icon beside the
     * label, while this stub always draws only the centred sprite.
     */
    public static Builder builder(Component message, Button.OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress);
    }

    public Identifier sprite() {
        return sprite;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, getX() + (getWidth() - spriteWidth) / 2,
                getY() + (getHeight() - spriteHeight) / 2, spriteWidth, spriteHeight);
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private Identifier sprite;
        private int spriteWidth;
        private int spriteHeight;
        private int width = 20;
        private int height = 20;

        Builder(Component message, Button.OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder sprite(Identifier sprite, int width, int height) {
            this.sprite = sprite;
            this.spriteWidth = width;
            this.spriteHeight = height;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** The game's own spelling. The label is the tooltip. */
        public Builder withTootip() {
            return this;
        }

        public SpriteIconButton build() {
            return new SpriteIconButton(this);
        }
    }
}
