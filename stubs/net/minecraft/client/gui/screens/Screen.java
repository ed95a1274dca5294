package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's screen: a title, a size and its widgets. Mouse input asks the screen's
 * Fabric mouse events first, and a cancelled one goes no further.
 */
public abstract class Screen {

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sizes the screen and builds its widgets, then Fabric's AFTER_INIT runs. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        init();
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<Button> children() {
        return List.copyOf(widgets);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractBackground(graphics, mouseX, mouseY, delta);
        for (Button widget : children()) widget.extractRenderState(graphics, font);
    }

    /**
     * The game's screen draws a background here by default; this stub's draws nothing.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean mouseClicked(MouseButtonEvent event) {
        if (!ScreenMouseEvents.allowMouseClick(this).invoker().allowMouseClick(this, event)) return true;
        for (Button widget : children()) {
            if (widget.mouseClicked(event)) return true;
        }
        return false;
    }

    /**
     * Unlike the game's screen, drags and releases never reach a widget; only Fabric's allow
     * events are asked, and a cancel returns true.
     */
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return !ScreenMouseEvents.allowMouseDrag(this).invoker().allowMouseDrag(this, event, deltaX, deltaY);
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return !ScreenMouseEvents.allowMouseRelease(this).invoker().allowMouseRelease(this, event);
    }
}
