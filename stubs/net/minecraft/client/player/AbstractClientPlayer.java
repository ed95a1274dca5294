package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/** Stand-in for a player as the client sees it: a player with a skin. */
public class AbstractClientPlayer extends Player {

    public AbstractClientPlayer(UUID uuid, String name) {
        super(uuid, name);
    }

    public PlayerSkin getSkin() {
        return new PlayerSkin(Identifier.fromNamespaceAndPath("minecraft", "skins/" + getUUID()));
    }
}
