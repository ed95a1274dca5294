package net.minecraft.client.player;

import java.util.UUID;

/** Stand-in for the player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {

    public LocalPlayer(UUID uuid, String name) {
        super(uuid, name);
    }
}
