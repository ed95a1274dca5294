package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the level the client shows: the players in it. */
public class ClientLevel {

    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public @Nullable Player getPlayerByUUID(UUID uuid) {
        for (AbstractClientPlayer player : players) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    /** Host side: a player comes into view. */
    public void addPlayer(AbstractClientPlayer player) {
        players.add(player);
    }

    /** Host side: a player leaves the level. */
    public void removePlayer(UUID uuid) {
        players.removeIf(player -> player.getUUID().equals(uuid));
    }
}
