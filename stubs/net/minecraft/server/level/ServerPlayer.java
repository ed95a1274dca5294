package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** Stand-in for a player as the server sees it, with its connection. */
public class ServerPlayer extends Player {

    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(UUID uuid, String name) {
        super(uuid, name);
    }
}
