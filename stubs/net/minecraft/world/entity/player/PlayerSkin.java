package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** Stand-in for a player's skin: the texture it is drawn from. */
public record PlayerSkin(Identifier texture) {
}
