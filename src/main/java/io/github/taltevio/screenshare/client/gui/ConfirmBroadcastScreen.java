/*
 * Shows a small panel with three translated text lines over a confirm/cancel button pair.
 * Confirming runs the caller's callback and then closes to the game, while cancel and Escape only
 * close. init sizes the panel before reading contentLeft and contentTop, so the buttons and the
 * text drawn in extractBackground share one content area.
 */
package io.github.taltevio.screenshare.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks the player to confirm before their screen is broadcast. */
public class ConfirmBroadcastScreen extends PanelScreen {
    private static final int WIDTH = 220;
    private static final int BUTTON_HEIGHT = 20;
    private static final int LINE = 11;
    private static final int LINES = 3;

    private final Runnable onConfirm;

    public ConfirmBroadcastScreen(Runnable onConfirm) {
        super(Component.translatable("screen.voice-chat-screen-share.confirm.title"));
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        // Content height is three 11-pixel lines, a 6-pixel gap and the button row: 33 + 6 + 20 =
        // 59.
        layoutPanel(WIDTH, LINE * LINES + 6 + BUTTON_HEIGHT);
        int x = contentLeft();
        int buttonY = contentTop() + LINE * LINES + 6;
        // Two buttons split the 220-pixel width around a 4-pixel gap, (220 - 4) / 2 = 108 each, so
        // the second starts at x + 112.
        int half = (WIDTH - 4) / 2;

        addRenderableWidget(Button.builder(Component.translatable("screen.voice-chat-screen-share.confirm.go"), b -> {
            onConfirm.run();
            minecraft.setScreenAndShow(null);
        }).bounds(x, buttonY, half, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.voice-chat-screen-share.confirm.cancel"),
                b -> onClose()).bounds(x + half + 4, buttonY, half, BUTTON_HEIGHT).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        int x = contentLeft();
        int y = contentTop();
        // Keys line1 to line3 are built from the loop index, so LINES must match the translation
        // entries.
        for (int i = 1; i <= LINES; i++) {
            Component line = Component.translatable("screen.voice-chat-screen-share.confirm.line" + i);
            graphics.text(font, line, x, y, 0xFF404040, false);
            y += LINE;
        }
    }

    @Override
    public void onClose() {
        // Closing clears the screen rather than returning to whatever menu opened this one.
        minecraft.setScreenAndShow(null);
    }
}
