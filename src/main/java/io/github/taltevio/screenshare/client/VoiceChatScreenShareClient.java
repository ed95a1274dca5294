/*
 * Wires the mod into the Fabric client: it passes the server's relay handshake to ClientRelay,
 * tears down the client features on disconnect, turns the mouse wheel into a placement control
 * while editing, and registers each subsystem's listeners, keys and renderers. All of this runs
 * once in onInitializeClient, and the callbacks it installs fire later on client events.
 */
package io.github.taltevio.screenshare.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import io.github.taltevio.screenshare.client.audio.AudioPlayback;
import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.client.render.HeadIconRenderer;
import io.github.taltevio.screenshare.client.render.HologramRenderer;
import io.github.taltevio.screenshare.client.render.PinnedWindowHud;
import io.github.taltevio.screenshare.client.render.PlacementHud;
import io.github.taltevio.screenshare.client.render.PreviewHud;
import io.github.taltevio.screenshare.net.RelayHandshakePayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.client.player.ClientHotbarScrollEvents;
import net.minecraft.client.Minecraft;

public class VoiceChatScreenShareClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // The server hands us the relay handshake.
        ClientPlayNetworking.registerGlobalReceiver(
                RelayHandshakePayload.TYPE,
                (payload, context) -> ClientRelay.onHandshake(payload));

        // Leaving - or being thrown off - a server stops broadcasting, watching,
        // audio playback and placement, and drops the relay.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> {
                    // Broadcasting, watching, audio and placement are cleared first, and
                    // ClientRelay.onLeftServer runs last, after the views that subscribe through
                    // the relay are gone.
                    LocalBroadcast.stop();
                    RemoteBroadcasts.clear();
                    AudioPlayback.clear();
                    PlacementController.clear();
                    ClientRelay.onLeftServer();
                });

        // While placing, the wheel is the resize control and does not change the
        // hotbar slot.
        ClientHotbarScrollEvents.ALLOW.register(
                (inventory, previousSlot, nextSlot, horizontal, vertical) -> {
                    // Returning true lets the game change the hotbar slot as usual whenever no
                    // placement is being edited.
                    if (!PlacementController.isEditing()) {
                        return true;
                    }
                    Window window = Minecraft.getInstance().getWindow();
                    // Either Shift key counts, and the same holds for Ctrl and Alt; the three
                    // flags travel with the vertical scroll amount so PlacementController can
                    // choose what the wheel adjusts.
                    boolean shift =
                            InputConstants.isKeyDown(window, InputConstants.KEY_LSHIFT)
                                    || InputConstants.isKeyDown(window, InputConstants.KEY_RSHIFT);
                    boolean ctrl =
                            InputConstants.isKeyDown(window, InputConstants.KEY_LCONTROL)
                                    || InputConstants.isKeyDown(window, InputConstants.KEY_RCONTROL);
                    boolean alt =
                            InputConstants.isKeyDown(window, InputConstants.KEY_LALT)
                                    || InputConstants.isKeyDown(window, InputConstants.KEY_RALT);
                    PlacementController.onScroll(vertical, shift, ctrl, alt);
                    // Returning false cancels the slot change, so the scroll only acts on the
                    // placement.
                    return false;
                });

        // Each subsystem hooks its own events here; for example, RemoteBroadcasts.register adds
        // the relay listener that decodes incoming frames and closes views whose broadcaster has
        // gone.
        LocalBroadcast.register();
        RemoteBroadcasts.register();
        PinnedWindowEditor.register();
        AudioPlayback.register();
        ScreenShareKeys.register();
        PreviewHud.register();
        PinnedWindowHud.register();
        PlacementHud.register();
        HologramRenderer.register();
        HeadIconRenderer.register();
    }
}
