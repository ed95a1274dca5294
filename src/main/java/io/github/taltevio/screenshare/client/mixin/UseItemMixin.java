package io.github.taltevio.screenshare.client.mixin;

import io.github.taltevio.screenshare.client.render.HeadIconRenderer;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the broadcast icon the first chance at a use click. When the icon handles the click, the
 * normal item use is cancelled.
 */
@Mixin(Minecraft.class)
public class UseItemMixin {

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void voiceChatScreenShare$useBroadcastIcon(CallbackInfo info) {
        // Runs before any item-use logic. Cancelling when the icon takes the click stops the held
        // item from also being used.
        if (HeadIconRenderer.handleUseClick()) {
            info.cancel();
        }
    }
}
