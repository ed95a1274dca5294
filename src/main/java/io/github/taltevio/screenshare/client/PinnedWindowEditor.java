package io.github.taltevio.screenshare.client;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/** Drag-to-move and resize of the pinned broadcast window, with the inventory open. */
public final class PinnedWindowEditor {

    private static boolean dragging;
    private static boolean resizing;
    private static int grabOffsetX;
    private static int grabOffsetY;

    /** Whether the inventory is open and the pinned window may be dragged around. */
    private static volatile boolean editingScreenOpen;

    private PinnedWindowEditor() {}

    /** Whether the pinned window can be dragged: the inventory must be open and a window shown. */
    public static boolean isEditable() {
        // Requires at least one stream watched in WINDOW mode, not just an open inventory.
        return editingScreenOpen && !RemoteBroadcasts.watchingIn(RemoteBroadcasts.ViewMode.WINDOW).isEmpty();
    }

    public static void register() {
        PinnedWindowSettings.load();

        // Only the inventory screen allows editing the pinned window.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof InventoryScreen)) return;

            editingScreenOpen = true;
            // Closing the inventory drops any drag or resize in progress so none carries over to
            // the next screen.
            ScreenEvents.remove(screen).register(s -> {
                editingScreenOpen = false;
                dragging = false;
                resizing = false;
            });

            ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> {
                // Only the left button (0) edits; other buttons reach the inventory as usual.
                if (event.button() != 0) return true;
                if (!isEditable()) return true;
                // Returning false cancels the click when it hit a window.
                return !onClick((int) event.x(), (int) event.y());
            });

            ScreenMouseEvents.allowMouseDrag(screen).register((s, event, deltaX, deltaY) -> {
                // Drags not started on a window pass through to the inventory.
                if (!dragging && !resizing) return true;
                continueDrag((int) event.x(), (int) event.y());
                return false;
            });

            ScreenMouseEvents.allowMouseRelease(screen).register((s, event) -> {
                if (!dragging && !resizing) return true;
                dragging = false;
                resizing = false;
                return false;
            });
        });
    }

    /** Handles a press; returns {@code true} when it hit a window and must not reach the inventory screen. */
    private static boolean onClick(int mouseX, int mouseY) {
        List<PinnedWindowRegion.Window> windows = PinnedWindowRegion.layout();

        // The close corner lies inside the window area, so every close corner is checked before
        // any drag or resize.
        for (PinnedWindowRegion.Window window : windows) {
            if (window.inCloseCorner(mouseX, mouseY)) {
                RemoteBroadcasts.unwatch(window.streamer());
                return true;
            }
        }

        for (PinnedWindowRegion.Window window : windows) {
            // Checked before contains(), which also covers the resize corner.
            if (window.inResizeCorner(mouseX, mouseY)) {
                // No window is recorded: all pinned windows share one width.
                resizing = true;
                return true;
            }
            if (window.contains(mouseX, mouseY)) {
                dragging = true;
                // Keeps the cursor on the same point of the window while it moves. moveTo places
                // the top of the stack, so the offset is taken from the first window.
                grabOffsetX = mouseX - window.left();
                grabOffsetY = mouseY - windows.get(0).top();
                return true;
            }
        }

        return false;
    }

    private static void continueDrag(int mouseX, int mouseY) {
        if (resizing) {
            // The left edge stays put; resizeTo clamps the width to 60–480.
            PinnedWindowSettings.resizeTo(mouseX - PinnedWindowSettings.x());
        } else {
            PinnedWindowSettings.moveTo(mouseX - grabOffsetX, mouseY - grabOffsetY);
        }
    }
}
