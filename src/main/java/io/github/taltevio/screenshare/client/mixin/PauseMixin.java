package io.github.taltevio.screenshare.client.mixin;

import io.github.taltevio.screenshare.client.PlacementController;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While a placement is being edited, pausing the game finishes the placement instead of opening
 * the pause menu.
 */
@Mixin(Minecraft.class)
public class PauseMixin {

    @Inject(method = "pauseGame", at = @At("HEAD"), cancellable = true)
    private void voiceChatScreenShare$endPlacement(boolean pauseOnly, CallbackInfo info) {
        // Only while a placement is being edited; otherwise the normal pause path runs unchanged.
        if (PlacementController.isEditing()) {
            PlacementController.finish();
            // Cancelling at the head skips the whole pause, so finishing the placement never also
            // opens the pause menu.
            info.cancel();
        }
    }
}
