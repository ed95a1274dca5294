/*
 * Binds four hotkeys and polls them at the end of every client tick: one opens the screen-share
 * menu, one stops a live local broadcast and shows a panic notice, one flips the public broadcast,
 * and one toggles watching the nearest broadcaster. The tick handler is installed inside register
 * only after all four static KeyMapping fields have been assigned. The nearest-stream path scans
 * the relay's known broadcasts against the players present in the client level, passes the closest
 * one to RemoteBroadcasts.toggle, and reports the result as an overlay message.
 */
package io.github.taltevio.screenshare.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.gui.ScreenShareMenu;
import io.github.taltevio.screenshare.client.net.ClientRelay;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Client-side hotkeys: opening the menu, panic, broadcast toggle, and watching nearby. */
public final class ScreenShareKeys {
    /**
     * All four mappings share this category, registered under the mod's "main" id, so they are
     * listed together in the controls screen.
     */
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(VoiceChatScreenShare.id("main"));

    /**
     * Assigned in register; the tick handler installed there is the only code that reads these
     * fields.
     */
    private static KeyMapping openMenu;
    private static KeyMapping toggleBroadcast;
    private static KeyMapping panic;
    private static KeyMapping watchNearest;

    private ScreenShareKeys() {}

    public static void register() {
        openMenu =
                KeyMappingHelper.registerKeyMapping(
                        new KeyMapping(
                                "key.voice-chat-screen-share.open_menu",
                                InputConstants.Type.KEYSYM,
                                InputConstants.KEY_G,
                                CATEGORY));
        toggleBroadcast =
                KeyMappingHelper.registerKeyMapping(
                        new KeyMapping(
                                "key.voice-chat-screen-share.toggle_broadcast",
                                InputConstants.Type.KEYSYM,
                                InputConstants.KEY_B,
                                CATEGORY));
        panic =
                KeyMappingHelper.registerKeyMapping(
                        new KeyMapping(
                                "key.voice-chat-screen-share.panic",
                                InputConstants.Type.KEYSYM,
                                InputConstants.KEY_DELETE,
                                CATEGORY));
        // Unbound out of the box.
        watchNearest =
                KeyMappingHelper.registerKeyMapping(
                        new KeyMapping(
                                "key.voice-chat-screen-share.watch_nearest",
                                InputConstants.Type.KEYSYM,
                                InputConstants.UNKNOWN.getValue(),
                                CATEGORY));

        // consumeClick plus a while loop: each press is handled once, even on a
        // tick where the key was let go and pressed again.
        ClientTickEvents.END_CLIENT_TICK.register(
                client -> {
                    while (openMenu.consumeClick()) {
                        client.setScreenAndShow(new ScreenShareMenu());
                    }
                    while (panic.consumeClick()) {
                        // Panic only acts while a broadcast is live, so a press with nothing live
                        // does nothing and shows no message.
                        if (LocalBroadcast.isLive()) {
                            LocalBroadcast.stop();
                            // client.player is null when no world is loaded; the broadcast is
                            // still stopped, but there is no player to show the overlay to.
                            if (client.player != null) {
                                client.player.sendOverlayMessage(
                                        Component.translatable(
                                                "message.voice-chat-screen-share.panic"));
                            }
                        }
                    }
                    while (toggleBroadcast.consumeClick()) {
                        Broadcasts.togglePublic();
                    }
                    while (watchNearest.consumeClick()) {
                        watchNearestBroadcast(client);
                    }
                });
    }

    /** Toggles watching the closest broadcasting player, or tells why there is none. */
    private static void watchNearestBroadcast(Minecraft client) {
        // Without a local player and a level there are no positions to compare, so the press is
        // ignored silently.
        if (client.player == null || client.level == null) return;

        UUID nearest = null;
        // Squared distances put players in the same order as true distances, so the square root is
        // skipped; starting at MAX_VALUE lets the first measurable streamer always take the lead.
        double nearestDistance = Double.MAX_VALUE;
        for (ClientRelay.KnownBroadcast broadcast : ClientRelay.broadcasts()) {
            Player streamer = client.level.getPlayerByUUID(broadcast.streamer());
            // A broadcaster with no player in the client's level cannot be measured and is
            // skipped, so nearest can stay null even when the relay knows of broadcasts.
            if (streamer == null) continue;
            double distance = streamer.distanceToSqr(client.player);
            // The comparison is strict, so when two streamers are equally far, the one listed
            // first wins.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = broadcast.streamer();
            }
        }

        if (nearest == null) {
            // Three different reasons for finding nobody.
            String reason;
            // The checks run in order: first whether the server offers a relay at all, then
            // whether it was reached, and only then the case where nobody in the level is sharing.
            if (!ClientRelay.isAvailable()) {
                reason = "message.voice-chat-screen-share.not_on_server";
            } else if (!ClientRelay.isConnected()) {
                reason = "message.voice-chat-screen-share.relay_unreachable";
            } else {
                reason = "message.voice-chat-screen-share.nobody_sharing";
            }
            client.player.sendOverlayMessage(Component.translatable(reason));
            return;
        }

        // Read before toggling, because toggle changes the very state the message has to describe;
        // a stream that was open is closed, otherwise a hologram is opened.
        boolean wasWatching = RemoteBroadcasts.isWatching(nearest);
        RemoteBroadcasts.toggle(nearest);
        client.player.sendOverlayMessage(
                Component.translatable(
                        wasWatching
                                ? "message.voice-chat-screen-share.stopped_watching"
                                : "message.voice-chat-screen-share.watching"));
    }
}
