package net.minecraft.world.entity.player;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Stand-in for the game's player: an inventory, and the overlay messages shown to it. */
public abstract class Player extends Entity {

    private final Inventory inventory = new Inventory();
    private final List<String> overlayMessages = new CopyOnWriteArrayList<>();

    protected Player(UUID uuid, String name) {
        super(uuid, name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message.getString());
    }

    /** Host side: every overlay message shown so far, oldest first. */
    public List<String> overlayMessages() {
        return List.copyOf(overlayMessages);
    }
}
