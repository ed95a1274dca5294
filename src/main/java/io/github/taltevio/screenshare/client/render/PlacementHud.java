/*
 * Registers a HUD element, added last, that draws nothing unless PlacementController reports
 * editing; while editing, it writes the translated placement hint in white with a shadow near the
 * bottom-left corner of the screen.
 */
package io.github.taltevio.screenshare.client.render;

import io.github.taltevio.screenshare.VoiceChatScreenShare;
import io.github.taltevio.screenshare.client.PlacementController;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The hint shown while placing the cinema screen. */
public final class PlacementHud {

    private static final Identifier ELEMENT_ID = VoiceChatScreenShare.id("placement_hint");

    private static final int MARGIN = 6;

    private PlacementHud() {
    }

    public static void register() {
        HudElementRegistry.addLast(ELEMENT_ID, (graphics, tickCounter) -> {
            if (!PlacementController.isEditing()) return;
            Minecraft minecraft = Minecraft.getInstance();
            Component hint = Component.translatable("message.voice-chat-screen-share.placement_hint");
            // Measured in GUI-scaled pixels, 12 above the bottom edge, which leaves room for one
            // line of text.
            int y = minecraft.getWindow().getGuiScaledHeight() - 12;
            graphics.text(minecraft.font, hint, MARGIN, y, 0xFFFFFFFF, true);
        });
    }
}
