package net.minecraft.client;

/** Stand-in for the game's frame timing: how far between two ticks a frame is drawn. */
@FunctionalInterface
public interface DeltaTracker {

    /** Frames drawn right on a tick, as the host draws them. */
    DeltaTracker ONE = runsNormally -> 1.0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
