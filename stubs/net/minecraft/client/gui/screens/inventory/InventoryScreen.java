package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the player's inventory screen; its slots are not stood in. */
public class InventoryScreen extends Screen {

    public InventoryScreen(Player player) {
        super(Component.translatable("container.inventory"));
    }
}
