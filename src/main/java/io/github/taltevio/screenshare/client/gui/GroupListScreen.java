/*
 * Lists the ClientRelay broadcasts flagged group-only, one row per streamer with fullscreen and
 * window watch buttons, plus a back button at the bottom. init snapshots the filtered list into
 * rows and empty. extractBackground draws strips, heads and names from that snapshot, so the list
 * refreshes only when init runs again. Choosing a mode registers the watch with RemoteBroadcasts,
 * then either opens FullscreenViewer or clears the screen.
 */
package io.github.taltevio.screenshare.client.gui;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.RemoteBroadcasts;
import io.github.taltevio.screenshare.client.net.ClientRelay;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

/**
 * Lists the group-only broadcasts, each with buttons to watch it fullscreen or in a window
 * through {@link RemoteBroadcasts#watch}.
 */
public class GroupListScreen extends PanelScreen {
    private static final int ROW = 24;
    private static final int ROW_GAP = 3;
    private static final int ICON = 20;
    private static final int GAP = 4;
    private static final int HEAD = 16;
    private static final int WIDTH = 220;

    private final Screen parent;
    /**
     * Positions recorded in init so the background pass can draw each row behind its buttons.
     */
    private final List<Row> rows = new ArrayList<>();
    private boolean empty;

    private record Row(UUID streamer, int x, int y) {
    }

    public GroupListScreen(Screen parent) {
        super(Component.translatable("screen.voice-chat-screen-share.group_list"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        rows.clear();
        List<ClientRelay.KnownBroadcast> group = ClientRelay.broadcasts().stream()
                .filter(ClientRelay.KnownBroadcast::groupOnly).toList();
        empty = group.isEmpty();

        // With no broadcasts, one row's height is still reserved so the panel has room for the
        // empty message.
        int count = Math.max(1, group.size());
        // Each row takes 27 pixels, followed by a 3-pixel gap and the 24-pixel back button. With
        // two broadcasts the content height is 2 * 27 + 3 + 24 = 81.
        layoutPanel(WIDTH, count * (ROW + ROW_GAP) + ROW_GAP + ROW);
        int left = contentLeft();
        int top = contentTop();

        for (int i = 0; i < group.size(); i++) {
            UUID streamer = group.get(i).streamer();
            int rowY = top + i * (ROW + ROW_GAP);
            rows.add(new Row(streamer, left, rowY));

            int buttonY = rowY + (ROW - ICON) / 2;
            // Buttons are right-aligned in the 220-pixel width: window at left + 200 and
            // fullscreen at left + 176, with 4 pixels between them.
            int fullX = left + WIDTH - GAP - ICON - ICON;
            int windowX = left + WIDTH - ICON;
            addRenderableWidget(watchButton(fullX, buttonY, "watch_fullscreen", "fullscreen",
                    streamer, RemoteBroadcasts.ViewMode.FULLSCREEN));
            addRenderableWidget(watchButton(windowX, buttonY, "watch_window", "window",
                    streamer, RemoteBroadcasts.ViewMode.WINDOW));
        }

        int backTop = top + count * (ROW + ROW_GAP) + ROW_GAP;
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(left, backTop, WIDTH, ROW).build());
    }

    private SpriteIconButton watchButton(int x, int y, String sprite, String nameKey, UUID streamer,
                                         RemoteBroadcasts.ViewMode mode) {
        // The 16-pixel sprite sits inside a 20-pixel square, so the button is positioned after
        // building.
        SpriteIconButton button = SpriteIconButton.builder(
                        Component.translatable("screen.voice-chat-screen-share.watch." + nameKey),
                        b -> watch(streamer, mode), true)
                .sprite(VoiceChatScreenShare.id(sprite), HEAD, HEAD)
                .size(ICON, ICON)
                .withTootip()
                .build();
        button.setPosition(x, y);
        return button;
    }

    private void watch(UUID streamer, RemoteBroadcasts.ViewMode mode) {
        // The watch is registered before the screen changes. Window mode clears every screen
        // instead of returning to the parent.
        RemoteBroadcasts.watch(streamer, mode);
        if (mode == RemoteBroadcasts.ViewMode.FULLSCREEN) {
            minecraft.setScreenAndShow(new FullscreenViewer(streamer));
        } else {
            minecraft.setScreenAndShow(null);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);

        if (empty) {
            Component text = Component.translatable("screen.voice-chat-screen-share.no_group_broadcasts");
            // The message is centred on the whole screen width, not the panel, just below the
            // title.
            graphics.text(font, text, (width - font.width(text.getString())) / 2, contentTop() + GAP * 2, 0xFF404040, false);
            return;
        }

        for (Row row : rows) {
            // The strip reaches 2 pixels past the row on each side and 1 pixel above and below.
            graphics.fill(row.x() - 2, row.y() - 1, row.x() + WIDTH + 2, row.y() + ROW + 1, 0xFF2A2A2E);

            // A streamer not loaded in the current level gets a grey square instead of a face.
            AbstractClientPlayer player = playerOf(row.streamer());
            int headY = row.y() + (ROW - HEAD) / 2;
            if (player != null) {
                PlayerFaceExtractor.extractRenderState(graphics, player.getSkin(), row.x() + GAP, headY, HEAD);
            } else {
                graphics.fill(row.x() + GAP, headY, row.x() + GAP + HEAD, headY + HEAD, 0xFF555555);
            }

            String name = nameOf(row.streamer());
            graphics.text(font, Component.literal(name), row.x() + GAP + HEAD + 6, row.y() + (ROW - 8) / 2, 0xFFFFFFFF, false);
        }
    }

    private AbstractClientPlayer playerOf(UUID streamer) {
        // Returns null before a level exists, which both callers treat as an unknown player.
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        for (AbstractClientPlayer player : minecraft.level.players()) {
            if (player.getUUID().equals(streamer)) {
                return player;
            }
        }
        return null;
    }

    private String nameOf(UUID streamer) {
        AbstractClientPlayer player = playerOf(streamer);
        // Without a loaded player, the first eight characters of the UUID string are shown
        // instead.
        return player != null ? player.getName().getString() : streamer.toString().substring(0, 8);
    }

    @Override
    public void onClose() {
        // Back and Escape both return to the screen that opened this list.
        minecraft.setScreenAndShow(parent);
    }
}
