package net.minecraft.world.entity.player;

/** Stand-in for the player's inventory: only the selected hotbar slot. */
public class Inventory {

    private int selectedSlot;

    public int getSelectedSlot() {
        return selectedSlot;
    }

    public void setSelectedSlot(int slot) {
        selectedSlot = slot;
    }
}
