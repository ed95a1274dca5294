package net.minecraft.client;

import java.util.UUID;

/** Stand-in for the signed-in user: a name and a profile id, with no sign-in behind them. */
public record User(String name, UUID profileId) {

    public UUID getProfileId() {
        return profileId;
    }
}
