package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.entity.player.Inventory;

/** Stand-in for Fabric API's hotbar scroll event: any listener may cancel the slot change. */
public final class ClientHotbarScrollEvents {

    public static final Event<Allow> ALLOW = new Event<>(listeners -> (inventory, previousSlot, nextSlot, horizontal, vertical) -> {
        for (Allow listener : listeners) {
            if (!listener.allowScroll(inventory, previousSlot, nextSlot, horizontal, vertical)) return false;
        }
        return true;
    });

    private ClientHotbarScrollEvents() {
    }

    @FunctionalInterface
    public interface Allow {
        boolean allowScroll(Inventory inventory, int previousSlot, int nextSlot, double horizontal, double vertical);
    }
}
