/*
 * Lays out four icon buttons in a row with two wide buttons beneath. At init it reads
 * LocalBroadcast state to pick each icon's sprite and to decide whether placement is enabled.
 * State-changing buttons go through reopenAfter, whose rebuildWidgets reruns init so the icons
 * show the new state. The list and quality buttons open GroupListScreen and QualityScreen with
 * this menu as parent, and placement closes the menu and hands over to PlacementController.
 */
package io.github.taltevio.screenshare.client.gui;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.Broadcasts;
import io.github.taltevio.screenshare.client.LocalBroadcast;
import io.github.taltevio.screenshare.client.PlacementController;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The mod's main menu: a row of icon buttons for public and group broadcasting, display mode
 * and placement, with buttons below opening the broadcast list and the quality screen.
 */
public class ScreenShareMenu extends PanelScreen {
    private static final int ICON_BUTTON = 22;
    private static final int GAP = 16;
    private static final int WIDE_HEIGHT = 20;
    private static final int WIDE_GAP = 12;

    public ScreenShareMenu() {
        super(Component.translatable("screen.voice-chat-screen-share.menu"));
    }

    @Override
    protected void init() {
        // Four 22-pixel icons with three 16-pixel gaps give 136 pixels. The wide buttons split
        // that around a 12-pixel gap: (136 - 12) / 2 = 62 each.
        int rowWidth = ICON_BUTTON * 4 + GAP * 3;
        int wideWidth = (rowWidth - WIDE_GAP) / 2;
        layoutPanel(rowWidth, ICON_BUTTON + WIDE_GAP + WIDE_HEIGHT);
        int left = contentLeft();
        int top = contentTop();

        boolean live = LocalBroadcast.isLive();
        boolean group = LocalBroadcast.isGroupOnly();
        boolean cinema = LocalBroadcast.displayMode() == LocalBroadcast.DisplayMode.CINEMA;

        // The public icon shows its on sprite only while live and not group-only. The group icon
        // below requires live and group-only, so the two are never both on.
        addRenderableWidget(iconButton(left, top,
                live && !group ? "broadcast_on" : "broadcast",
                "broadcast", () -> reopenAfter(Broadcasts::togglePublic)));

        // Group broadcasting goes straight to LocalBroadcast.request(true), while public goes
        // through Broadcasts.togglePublic.
        addRenderableWidget(iconButton(left + ICON_BUTTON + GAP, top,
                live && group ? "group_on" : "group",
                "group", () -> reopenAfter(() -> LocalBroadcast.request(true))));

        addRenderableWidget(iconButton(left + (ICON_BUTTON + GAP) * 2, top,
                cinema ? "mode_cinema" : "mode_eye",
                "display_mode", () -> reopenAfter(ScreenShareMenu::switchDisplayMode)));

        SpriteIconButton placement = iconButton(left + (ICON_BUTTON + GAP) * 3, top,
                "placement", "placement", this::startPlacement);
        // Placement applies only in cinema mode, so elsewhere the button is drawn disabled.
        placement.active = cinema;
        addRenderableWidget(placement);

        int wideTop = top + ICON_BUTTON + WIDE_GAP;
        addRenderableWidget(Button.builder(Component.translatable("screen.voice-chat-screen-share.list"),
                        b -> minecraft.setScreenAndShow(new GroupListScreen(this)))
                .bounds(left, wideTop, wideWidth, WIDE_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.voice-chat-screen-share.quality"),
                        b -> minecraft.setScreenAndShow(new QualityScreen(this)))
                .bounds(left + wideWidth + WIDE_GAP, wideTop, wideWidth, WIDE_HEIGHT).build());
    }

    private SpriteIconButton iconButton(int x, int y, String sprite, String nameKey, Runnable onPress) {
        // The button name key is prefixed with the menu's button namespace and also serves as its
        // accessible label.
        SpriteIconButton button = SpriteIconButton.builder(
                        Component.translatable("screen.voice-chat-screen-share.button." + nameKey),
                        b -> onPress.run(), true)
                .sprite(sprite(sprite), 16, 16)
                .size(ICON_BUTTON, ICON_BUTTON)
                .withTootip()
                .build();
        button.setPosition(x, y);
        return button;
    }

    /** Runs a state-changing action, then rebuilds the widgets so the menu shows its result. */
    private void reopenAfter(Runnable action) {
        action.run();
        // Rebuilding after the action makes init read the changed LocalBroadcast state.
        rebuildWidgets();
    }

    private static void switchDisplayMode() {
        LocalBroadcast.toggleDisplayMode();
        /* Entering cinema mode places the screen in front of the player. */
        if (LocalBroadcast.displayMode() == LocalBroadcast.DisplayMode.CINEMA) {
            PlacementController.resetInFront();
        }
    }

    private void startPlacement() {
        PlacementController.begin();
        // The screen is cleared after PlacementController.begin, so placement runs with no menu
        // open.
        minecraft.setScreenAndShow(null);
    }

    private static Identifier sprite(String name) {
        return VoiceChatScreenShare.id(name);
    }

}
