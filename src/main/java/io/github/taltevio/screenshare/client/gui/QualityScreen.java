/*
 * Shows resolution buttons in a left column and frame-rate buttons in a right column, with an
 * audio toggle beneath the rates and a full-width back button. Current values are read from
 * LocalBroadcast on every init, and the button for the active setting is disabled. Each choice
 * writes to LocalBroadcast and then calls rebuildWidgets, so init runs again and the buttons
 * reflect the new state.
 */
package io.github.taltevio.screenshare.client.gui;

import io.github.taltevio.screenshare.client.LocalBroadcast;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Pick the broadcast resolution and frame rate from a grid of buttons, and toggle whether
 * audio is sent.
 */
public class QualityScreen extends PanelScreen {
    private static final int[] HEIGHTS = {480, 720, 1080};
    private static final int[] RATES = {15, 30};
    private static final int BUTTON = 20;
    private static final int COL_WIDTH = 70;
    private static final int COL_GAP = 12;
    private static final int GAP = 4;

    private final Screen parent;

    public QualityScreen(Screen parent) {
        super(Component.translatable("screen.voice-chat-screen-share.quality"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int rows = HEIGHTS.length;
        // Three 20-pixel rows with two 4-pixel gaps, then 8 pixels and the back button: 60 + 8 + 8
        // + 20 = 96.
        int contentHeight = rows * BUTTON + (rows - 1) * GAP + GAP * 2 + BUTTON;
        layoutPanel(COL_WIDTH * 2 + COL_GAP, contentHeight);

        int currentHeight = LocalBroadcast.targetHeight();
        int currentRate = LocalBroadcast.fps();
        int leftX = contentLeft();
        int rightX = contentLeft() + COL_WIDTH + COL_GAP;
        int top = contentTop();

        for (int i = 0; i < HEIGHTS.length; i++) {
            int h = HEIGHTS[i];
            // A resolution choice keeps the current frame rate, and a rate choice keeps the
            // current height, so one column never alters the other.
            Button button = Button.builder(Component.literal(h + "p"),
                            b -> choose(h, currentRate)).bounds(leftX, top + i * (BUTTON + GAP), COL_WIDTH, BUTTON).build();
            button.active = h != currentHeight;
            addRenderableWidget(button);
        }

        for (int i = 0; i < RATES.length; i++) {
            int r = RATES[i];
            Button button = Button.builder(Component.literal(r + " fps"),
                            b -> choose(currentHeight, r)).bounds(rightX, top + i * (BUTTON + GAP), COL_WIDTH, BUTTON).build();
            button.active = r != currentRate;
            addRenderableWidget(button);
        }

        // Audio toggle, placed under the frame-rate column.
        boolean audioOn = LocalBroadcast.isAudioEnabled();
        Component audioLabel = Component.translatable("screen.voice-chat-screen-share.audio")
                .append(": ")
                .append(Component.translatable(audioOn
                        ? "screen.voice-chat-screen-share.audio.on"
                        : "screen.voice-chat-screen-share.audio.off"));
        addRenderableWidget(Button.builder(audioLabel, b -> {
                    // audioOn is fixed when the widgets are built. The immediate rebuild refreshes
                    // it, so each press flips the stored setting.
                    LocalBroadcast.setAudioEnabled(!audioOn);
                    rebuildWidgets();
                }).bounds(rightX, top + RATES.length * (BUTTON + GAP), COL_WIDTH, BUTTON)
                .build());

        // Both columns are three rows tall, so the back button goes 4 pixels below the third row:
        // top + 3 * 24 + 4 = top + 76.
        int backTop = top + rows * (BUTTON + GAP) + GAP;
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(contentLeft(), backTop, contentWidth(), BUTTON).build());
    }

    /**
     * Resolution and rate are always written together as one pair.
     */
    private void choose(int height, int rate) {
        LocalBroadcast.setQuality(height, rate);
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
