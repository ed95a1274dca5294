package io.github.taltevio.screenshare.client.gui;

import io.github.taltevio.screenshare.VoiceChatScreenShare;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Shared chrome for the screen-share menus: a bordered panel with a centred title.
 *
 * <p>Subclasses describe their content as a content width/height and build all widgets at
 * {@link #init}; the panel geometry is then available through {@link #contentLeft()} and
 * {@link #contentTop()} for widget and text placement.
 */
public abstract class PanelScreen extends Screen {
    private static final Identifier PANEL = VoiceChatScreenShare.id("panel");

    protected static final int PADDING = 10;
    protected static final int TITLE_HEIGHT = 16;
    private static final int TITLE_COLOUR = 0xFF404040;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;

    protected PanelScreen(Component title) {
        super(title);
    }

    /** Centre a panel of the given content size on the screen; widgets follow the padded inset. */
    protected void layoutPanel(int contentWidth, int contentHeight) {
        panelWidth = contentWidth + PADDING * 2;
        // Title and padding are added around the content. A content height of 59 gives 10 + 16 +
        // 59 + 10 = 95.
        panelHeight = PADDING + TITLE_HEIGHT + contentHeight + PADDING;
        // Integer-centred on the screen. A panel larger than the screen gets a negative origin.
        panelLeft = (width - panelWidth) / 2;
        panelTop = (height - panelHeight) / 2;
    }

    /**
     * The content accessors reflect the last layoutPanel call, so call it first in init.
     */
    protected int contentLeft() {
        return panelLeft + PADDING;
    }

    protected int contentTop() {
        return panelTop + PADDING + TITLE_HEIGHT;
    }

    /**
     * Equals the contentWidth passed to layoutPanel.
     */
    protected int contentWidth() {
        return panelWidth - PADDING * 2;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        // The panel sprite is stretched to the full panel and drawn over the default background.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PANEL, panelLeft, panelTop, panelWidth, panelHeight);
        int titleWidth = font.width(title.getString());
        // The title is centred on the panel, 7px below its top edge (PADDING / 2 + 2).
        graphics.text(font, title, panelLeft + (panelWidth - titleWidth) / 2,
                panelTop + PADDING / 2 + 2, TITLE_COLOUR, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
